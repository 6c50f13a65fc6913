package com.garlero.riseliving.ui.common.intro

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.garlero.riseliving.R
import com.garlero.riseliving.ui.common.hello.HelloActivity

/** One slide for staff, then the home screen. */
class IntroSliderActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(Button(this).apply {
            text = getString(R.string.common_continue)
            setOnClickListener {
                startActivity(Intent(this@IntroSliderActivity, HelloActivity::class.java))
                finish()
            }
        })
    }
}
