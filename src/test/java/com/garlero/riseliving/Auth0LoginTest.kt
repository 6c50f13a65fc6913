/*
 * Drives the Auth0 web sign-in from the login screen to its end under Robolectric, with the test
 * acting as the browser. nextStarted hands over each activity the flow starts, in order: first the
 * SDK's authentication activity, then the browser view. Each test must take those intents in that
 * sequence.
 */
package com.garlero.riseliving

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsService
import com.auth0.android.provider.AuthenticationActivity
import com.garlero.riseliving.ui.common.hello.HelloActivity
import com.garlero.riseliving.ui.common.login.LoginActivity
import java.net.HttpURLConnection
import java.time.Duration
import java.net.URL
import kotlinx.android.synthetic.main.activity_login.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Auth0LoginTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var login: LoginActivity

    @Before
    fun setUp() {
        startServer()
        // the test is the browser: one for VIEW http(s), without Custom Tabs
        val browser = ComponentName("org.example.browser", "Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("http"); addDataScheme("https") })
        // Custom Tabs cannot bind, so the SDK opens the authorize page with a plain VIEW intent to
        // the browser registered above.
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
        login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.etEmail.setText("auth0user@riseliving.example")
        // Continuing with only the email starts the web flow, which is why no password is typed.
        login.btnLogin.performClick()
    }

    // the SDK works on its own threads: run the main looper until an activity is started
    private fun nextStarted(): Intent {
        // 500 rounds of idling, each followed by a 10 ms sleep, give the flow at least five
        // seconds before the test gives up.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no activity started")
    }

    @Test
    fun signsInInTheBrowserAndOpensHello() {
        // The first started intent targets the SDK's authentication activity. Once that activity
        // is set up, it starts the browser with the authorize URL.
        val auth = Robolectric.buildActivity(AuthenticationActivity::class.java, nextStarted()).setup()
        val authorize = nextStarted().data.toString()
        // Pausing and stopping it mirrors the browser coming to the front.
        auth.pause().stop()
        // the SDK takes https domains only; the tenant stand-in speaks http
        val page = URL(authorize.replaceFirst("https:", "http:")).openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header, which is the callback URI carrying
        // the result, can be read.
        page.instanceFollowRedirects = false
        val callback = Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))).addCategory(Intent.CATEGORY_BROWSABLE)
        val target = app.packageManager.resolveActivity(callback, 0)!!.activityInfo.name  // RedirectActivity
        // Creating the redirect activity passes the result back to the authentication activity.
        // Its next started intent is then replayed into that activity on restart.
        Robolectric.buildActivity(Class.forName(target).asSubclass(Activity::class.java), callback.setClassName(app, target)).create()
        auth.restart().newIntent(nextStarted()).resume()
        // A completed sign-in ends with the login screen opening the home screen.
        assertEquals(HelloActivity::class.java.name, nextStarted().component?.className)
    }

    @Test
    fun closingTheBrowserShowsWhyAndThePasswordForm() {
        val auth = Robolectric.buildActivity(AuthenticationActivity::class.java, nextStarted()).setup()
        nextStarted()
        // Returning to the authentication activity without a callback counts as the user closing
        // the browser.
        auth.pause().stop().restart().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("The user closed the browser app and the authentication was canceled.",
            login.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        assertEquals(View.VISIBLE, login.clPassword.visibility)
    }
}
