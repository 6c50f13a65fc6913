/*
 * Tests the login screen against the local API server. It covers email validation as the user
 * types, the two-stage continue-then-sign-in button, and what a successful resident or staff
 * sign-in stores and opens. It also covers server and network errors, the forgot-password and
 * auto-login paths, and screen reporting. setUp calls startServer, so each request completes
 * during the click that sends it, and results can be checked right after.
 */
package com.garlero.riseliving

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.garlero.riseliving.models.common.PropertyData
import com.garlero.riseliving.models.common.UserData
import com.garlero.riseliving.models.resident.common.HomeCheckResponse
import com.garlero.riseliving.network.TokenHelper
import com.garlero.riseliving.ui.common.forgotPassword.ForgotPasswordActivity
import com.garlero.riseliving.ui.common.hello.HelloActivity
import com.garlero.riseliving.ui.common.intro.IntroSliderActivity
import com.garlero.riseliving.ui.common.login.LoginActivity
import kotlinx.android.synthetic.main.activity_login.*
import java.time.Duration
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import stubs.server.ApiServer

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        startServer()
    }

    /**
     * setup takes the activity through create, start and resume, so its resume-time work has
     * already run.
     */
    private fun open(intent: Intent? = null) = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    // An earlier snackbar, of this test or another, leaves first: time passes for its exit.
    private fun snackbar(activity: LoginActivity): CharSequence? {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text
    }

    /**
     * The first click, with only the email, reveals the password form; the second click sends
     * both.
     */
    private fun signIn(email: String, password: String): LoginActivity = open().apply {
        etEmail.setText(email)
        btnLogin.performClick()
        etPassword.setText(password)
        btnLogin.performClick()
    }

    /**
     * Null when nothing has been started since the last read, because each read consumes the
     * intent.
     */
    private fun started(activity: LoginActivity) = shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun emailFieldShowsItsValidity() {
        val activity = open()
        activity.etEmail.setText("rita@")
        // Validation runs on every text change: a partial address shows the error, turns the
        // underline red and deactivates the button.
        assertEquals(View.VISIBLE, activity.tvEmailError.visibility)
        assertEquals(app.getColor(android.R.color.holo_red_dark), (activity.vEmailLine.background as ColorDrawable).color)
        assertFalse(activity.btnLogin.isActivated)
        activity.etEmail.setText("resident@riseliving.example")
        assertEquals(View.GONE, activity.tvEmailError.visibility)
        assertEquals(app.getColor(android.R.color.holo_green_dark), (activity.vEmailLine.background as ColorDrawable).color)
        // A valid address reverses all three; the button uses the activated state, not the enabled
        // state.
        assertTrue(activity.btnLogin.isActivated)
    }

    @Test
    fun continueForAPasswordUserShowsThePasswordForm() {
        val activity = open()
        assertEquals(View.GONE, activity.clPassword.visibility)
        activity.etEmail.setText("resident@riseliving.example")
        activity.btnLogin.performClick()
        // For an account that signs in by password, continuing reveals the password form, the
        // forgot-password link and the login label.
        assertEquals(View.VISIBLE, activity.clPassword.visibility)
        assertEquals(View.VISIBLE, activity.tvForgotPassword.visibility)
        assertEquals(app.getString(R.string.login_text), activity.btnLogin.text)
    }

    @Test
    fun residentLoginSavesTheSessionAndOpensHome() {
        // A user stored under iotas before sign-in must be cleared by the sign-in.
        app.getSharedPreferences("iotas", Context.MODE_PRIVATE).edit().putString("user", "earlier@riseliving.example").commit()
        val activity = signIn("resident@riseliving.example", "resident123")
        assertEquals(HelloActivity::class.java.name, started(activity))
        assertTrue(activity.isFinishing)
        val prefs = app.getSharedPreferences("loginData", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("isActive", false))
        // Defaulting to the plain password makes a missing key fail too, so the key must exist and
        // hold something else.
        assertNotEquals("resident123", prefs.getString("password", "resident123"))
        assertEquals("5c1b7f2e-resident", App.dataManager.getKastleUserGUID())
        assertTrue(TokenHelper.decryptData(true).isNotEmpty())
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, App.dataManager.selectedThemeMode)
        // The stored user record keeps an empty auth token; the token itself sits in the encrypted
        // store checked above.
        assertEquals("", App.dbHelper.getObjectListByClass(UserData()).single().authToken)
        assertEquals(1, App.dbHelper.getObjectListByClass(HomeCheckResponse()).size)
        // The server data yields one home check and two properties, each saved to the database.
        assertEquals(2, App.dbHelper.getObjectListByClass(PropertyData()).size)
        assertFalse(app.getSharedPreferences("iotas", Context.MODE_PRIVATE).contains("user"))
    }

    @Test
    fun staffLoginGoesThroughTheIntroSlider() {
        val activity = signIn("staff@riseliving.example", "staff123")
        assertEquals(IntroSliderActivity::class.java.name, started(activity))
        // A staff account stores no Kastle GUID, unlike the resident account.
        assertEquals(null, App.dataManager.getKastleUserGUID())
        val intro = Robolectric.buildActivity(IntroSliderActivity::class.java).setup().get()
        // Clicking the first child of the content view leaves the slider for the home screen.
        intro.window.decorView.findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0).performClick() }
        assertEquals(HelloActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
    }

    @Test
    fun serverErrorsMarkTheFieldOrShowTheUpgrade() {
        val wrongPassword = signIn("resident@riseliving.example", "wrong-password")
        assertEquals(View.VISIBLE, wrongPassword.tvPasswordError.visibility)
        // A wrong password marks the password field and shows the server's message. An unknown
        // email marks the email field instead.
        assertEquals("The password is incorrect.", snackbar(wrongPassword))
        val unknown = signIn("nobody@riseliving.example", "whatever")
        assertEquals(View.VISIBLE, unknown.tvEmailError.visibility)
        assertEquals("No account uses this email.", snackbar(unknown))

        val minimum = ApiServer.data["min_version"]
        // Raising the minimum version one above this build forces an upgrade. The finally block
        // restores the shared server data for later tests.
        ApiServer.data.addProperty("min_version", BuildConfig.VERSION_CODE + 1)
        try {
            signIn("resident@riseliving.example", "resident123")
        } finally {
            ApiServer.data.add("min_version", minimum)
        }
        assertEquals(true, App.dataManager.isForceUpgrade)
        // A forced upgrade dialog hides its negative button, so it cannot be dismissed that way.
        assertEquals(View.GONE, (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
    }

    @Test
    fun failedAuth0CheckShowsItsMessage() {
        // With the base URL moved away from the server, the check fails and its message names that
        // address. The button is enabled again, and the form stays hidden.
        App.dataManager.baseUrl = "http://127.0.0.1:1/"
        val activity = open()
        activity.etEmail.setText("resident@riseliving.example")
        activity.btnLogin.performClick()
        assertTrue(snackbar(activity)!!.contains("127.0.0.1:1"))
        assertTrue(activity.btnLogin.isEnabled)
        assertEquals(View.GONE, activity.clPassword.visibility)
    }

    @Test
    fun forgotPasswordBackAndTitleLongPress() {
        val activity = open()
        activity.etEmail.setText("resident@riseliving.example")
        activity.tvForgotPassword.performClick()
        // The typed email travels in the intent and prefills the forgot-password screen.
        val forgot = shadowOf(activity).nextStartedActivity
        assertEquals(ForgotPasswordActivity::class.java.name, forgot.component!!.className)
        val shown = Robolectric.buildActivity(ForgotPasswordActivity::class.java, forgot).setup().get()
        assertEquals("resident@riseliving.example", shown.findViewById<TextView>(R.id.etEmail).text.toString())
        // A long press on the title opens the home screen directly, and the back arrow finishes
        // the login screen.
        activity.tvTitle.performLongClick()
        assertEquals(HelloActivity::class.java.name, started(activity))
        activity.ivBack.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun autoLoginFillsTheFieldsAndSignsIn() {
        // The autologin flag, with email and password extras, signs in during setup without any
        // clicks.
        val intent = Intent(app, LoginActivity::class.java).putExtra("is_autologin", true)
            .putExtra("email", "resident@riseliving.example").putExtra("password", "resident123")
        val activity = open(intent)
        assertEquals("resident123", activity.etPassword.text.toString())
        assertEquals(HelloActivity::class.java.name, started(activity))
    }

    @Test
    fun invalidFieldsAlertAndNoNetworkSendsNothing() {
        val activity = open()
        activity.etEmail.setText("rita@")
        // An invalid email stops at a validation alert instead of sending anything.
        activity.btnLogin.performClick()
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.common_field_validator), alert.findViewById<TextView>(android.R.id.message)!!.text)

        // With no active network, continuing shows the no-internet snackbar, and the password form
        // stays hidden.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        activity.etEmail.setText("resident@riseliving.example")
        activity.btnLogin.performClick()
        assertEquals(app.getString(R.string.common_no_internet), snackbar(activity))
        assertEquals(View.GONE, activity.clPassword.visibility)
    }

    @Test
    fun screenViewIsReportedOnResume() {
        open()
        // Resuming the screen logs a screen view naming Login under the FirebaseAnalytics tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { "Login" in it.msg })
    }
}
