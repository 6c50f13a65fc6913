/*
 * Checks the App class under Robolectric: what onCreate sets up, how it restores a session, posts
 * stored beacons, applies the saved theme and locale, tracks activities to show a stored upgrade
 * prompt, and rebuilds the API client. Tests call onCreate again on the same application to see
 * what a second start reads back from shared preferences and the database. The app and its
 * preferences are read through getters, so each test sees the current application.
 */
package com.garlero.riseliving

import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import cat.ereza.customactivityoncrash.CustomActivityOnCrash
import com.garlero.riseliving.di.module.NetworkModule
import com.garlero.riseliving.models.resident.doorAccess.ActiveBeacon
import com.garlero.riseliving.network.TokenHelper
import com.garlero.riseliving.ui.common.forgotPassword.ForgotPasswordActivity
import com.garlero.riseliving.network.TokenUpdateHelper
import com.garlero.riseliving.ui.common.rxBus.EventBus
import com.garlero.riseliving.ui.resident.visitors.kiosk.videoCall.call.CallActivity
import com.garlero.riseliving.ui.util.ThemeHelper
import com.garlero.riseliving.utils.LocaleHelper
import java.util.Locale
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import retrofit2.HttpException
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val prefs get() = app.getSharedPreferences("loginData", Context.MODE_PRIVATE)

    @Test
    fun startSetsUpEachPartAndKeepsAStoredBaseUrl() {
        // Before anything stores one, the base URL is the built-in default. A URL set later
        // survives a second onCreate.
        assertEquals("https://app.tenantportal.example/", App.dataManager.baseUrl)
        assertEquals(18, App.WEATHER_ICONS.size)
        // The 18 weather keys share 7 distinct icons, so several keys map to the same icon.
        assertEquals(7, App.WEATHER_ICONS.values.toSet().size)
        assertEquals(1, Timber.treeCount())
        assertTrue(CustomActivityOnCrash.getConfig().isShowErrorDetails)
        assertTrue(App.dbHelper.getObjectListByClass(ActiveBeacon()).isEmpty())
        App.dataManager.baseUrl = "http://127.0.0.1:9/"
        app.onCreate()
        assertEquals("http://127.0.0.1:9/", App.dataManager.baseUrl)
    }

    @Test
    fun sessionRestoreUsesThePlainTokenElseTheEncryptedOnes() {
        prefs.edit().putBoolean("isActive", true).putString("token", "plain-1").commit()
        app.onCreate()
        assertEquals("plain-1", NetworkModule.authToken)
        assertEquals("plain-1", TokenHelper.decryptData(true))
        // Whatever tokenStore holds under auth_token is not the plain text, yet decryptData(true)
        // returns it.
        assertNotEquals("plain-1", app.getSharedPreferences("tokenStore", Context.MODE_PRIVATE).getString("auth_token", null))

        // With the plain token gone and the in-memory one cleared, the restart must fall back to
        // the encrypted store; false here stores the refresh token.
        TokenHelper.encryptData("refresh-1", false)
        prefs.edit().remove("token").commit()
        NetworkModule.updateAuthToken("")
        app.onCreate()
        assertEquals("plain-1", NetworkModule.authToken)
        assertEquals("refresh-1", TokenUpdateHelper.refreshToken)
    }

    @Test
    fun storedBeaconsArePostedAtStartAndNoneNothing() {
        val events = EventBus.events.test()
        app.onCreate()
        events.assertNoValues()
        App.dbHelper.saveObjectToDBAsync(ActiveBeacon())
        app.onCreate()
        // One stored beacon yields exactly one event, listing that beacon.
        assertEquals(1, events.values().single().activeBeaconList!!.size)
    }

    @Test
    fun localeIsUserThenPropertyManagerThenDevice() {
        // A configuration change to Italian, with no stored user or property manager locale, makes
        // Italian the app locale.
        app.onConfigurationChanged(Configuration(app.resources.configuration).apply { setLocale(Locale.ITALIAN) })
        assertEquals("it", LocaleHelper.appLocale.language)
        App.dataManager.setPropertyManagerLocale("es")
        LocaleHelper.setAppLocale(App.dataManager)
        assertEquals("es", LocaleHelper.appLocale.language)
        App.dataManager.setUserLocale("fr")
        // The Context overload reads the same stored values, and wrapContext carries the chosen
        // locale into the new context's configuration.
        LocaleHelper.setAppLocale(app)
        assertEquals("fr", LocaleHelper.wrapContext(app).resources.configuration.locales[0].language)
    }

    @Test
    fun savedThemeIsAppliedAtStart() {
        ThemeHelper.saveAppTheme(false, app, "dark", App.dataManager)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // Night mode is reset to day, so the next check proves that onCreate reapplies the saved
        // dark theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        app.onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // Puts the process-wide night mode back for later tests.
        ThemeHelper.applyTheme(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test
    fun activitiesAreTrackedAndAStoredUpgradeShowsOnResume() {
        val call = Robolectric.buildActivity(CallActivity::class.java).setup()
        // Creating an activity records its class in the history list, and pausing it keeps it as
        // the current activity.
        assertTrue(CallActivity::class.java in App.activityHistoryList)
        call.pause()
        assertSame(call.get(), app.currentActivity)

        App.dataManager.setAppUpgrade(false, "https://store.example/app", "Update available")
        call.resume()
        // A non-forced upgrade dialog offers a negative button. Pressing it and running the main
        // looper clears the stored flag to null.
        val later = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE)
        later.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(App.dataManager.isForceUpgrade)

        App.dataManager.setAppUpgrade(true, "https://store.example/app", "Update required")
        // Pausing and resuming again shows the prompt anew, this time forced, with only the
        // positive button visible.
        call.pause()
        call.resume()
        val forced = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertEquals(View.VISIBLE, forced.getButton(DialogInterface.BUTTON_POSITIVE).visibility)
        Robolectric.buildActivity(ForgotPasswordActivity::class.java).setup().pause()
        // Unlike the call screen, pausing this screen leaves no current activity.
        assertNull(app.currentActivity)
    }

    @Test
    fun updateServerApiFollowsTheBaseUrlAndTheLoggerIsNamedByEmail() {
        startServer()
        // Without a token, the home check returns 401, which shows that the client now targets the
        // server started just above.
        val error = runCatching { App.serverResidentAPI.getHomeCheck().blockingFirst() }.exceptionOrNull()
        assertEquals(401, (error as HttpException).code())

        app.plantDatadogLogger("rita@riseliving.example")
        app.plantDatadogLogger(null)
        Timber.i("started")
        // Planting twice, first with an email and then with null, still leaves a single tree, and
        // its output reaches the Android log under this tag.
        assertEquals(1, Timber.treeCount())
        assertTrue(ShadowLog.getLogsForTag("com.garlero.northstate").any { it.msg == "started" })
    }
}
