package com.garlero.riseliving.ui.common.forgotPassword

import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.garlero.riseliving.R

class ForgotPasswordActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(EditText(this).apply {
            id = R.id.etEmail
            setText(intent.getStringExtra("email"))
        })
    }
}
