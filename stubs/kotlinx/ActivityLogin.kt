// Stand-in for Kotlin Android Extensions (the plugin left Kotlin in 1.8): the synthetic view properties it generated for layout activity_login.
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.garlero.riseliving.R

/**
 * Each property calls findViewById on every read, where the plugin's synthetic properties cached
 * the views per activity.
 */
val Activity.ivBack: ImageView get() = findViewById(R.id.ivBack)
val Activity.tvTitle: TextView get() = findViewById(R.id.tvTitle)
val Activity.etEmail: EditText get() = findViewById(R.id.etEmail)
val Activity.ivEmailStatusIcon: ImageView get() = findViewById(R.id.ivEmailStatusIcon)
val Activity.vEmailLine: View get() = findViewById(R.id.vEmailLine)
val Activity.tvEmailError: TextView get() = findViewById(R.id.tvEmailError)
val Activity.clPassword: View get() = findViewById(R.id.clPassword)
val Activity.etPassword: EditText get() = findViewById(R.id.etPassword)
val Activity.ivPasswordStatusIcon: ImageView get() = findViewById(R.id.ivPasswordStatusIcon)
val Activity.vPasswordLine: View get() = findViewById(R.id.vPasswordLine)
val Activity.tvPasswordError: TextView get() = findViewById(R.id.tvPasswordError)
val Activity.tvForgotPassword: TextView get() = findViewById(R.id.tvForgotPassword)
val Activity.btnLogin: Button get() = findViewById(R.id.btnLogin)
