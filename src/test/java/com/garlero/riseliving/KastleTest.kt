/*
 * Exercises the Kastle key card shown first in the home screen's key list, with the SDK's readers
 * set by each test. Each test sets Bluetooth, the location permission and the stored user GUID,
 * then starts the home screen. It then advances the main looper in steps of KastleMobile.DELAY,
 * reading the card's status text and its button's tag, which says what the next press will do.
 */
package com.garlero.riseliving

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garlero.riseliving.ui.common.hello.HelloActivity
import com.garlero.riseliving.ui.resident.automation.kastle.KastleHelper
import com.kastle.mobile.KastleMobile
import com.kastle.mobile.KastleReader

import java.time.Duration

import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private const val GUID = "6f1c2d3e-4b5a-4c7d-8e9f-0a1b2c3d4e5f"
private const val AUTHORIZING = "Authorizing user\u2026"
private const val SCANNING = "Scanning for locks"
/**
 * What the card shows when a press would try to open a lock: its status text and the button tag.
 */
private val KEY_CARD = "Kastle key access card" to "open_lock"

@RunWith(RobolectricTestRunner::class)
class KastleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("loginData", 0)
    private lateinit var activity: HelloActivity
    /**
     * The getters look the views up on every read, so each check sees the card as it is drawn at
     * that moment.
     */
    private val card get() = activity.findViewById<RecyclerView>(R.id.rvKeys).getChildAt(0)
    private val info get() = card.findViewById<TextView>(R.id.tvLoadingInfo).text.toString()
    private val button get() = card.findViewById<TextView>(R.id.tvLogin)
    private val shown get() = info to button.tag

    @Before
    fun setUp() {
        // Readers live in a shared list on KastleMobile, so each test starts with none.
        KastleMobile.readers.clear()
        bluetooth(true)
    }

    private fun start(guid: String? = GUID) {
        // commit makes the GUID readable before the activity starts, and a null GUID removes the
        // key.
        prefs.edit().putBoolean("isActive", true).putString("kastle_user_guid", guid).commit()
        activity = Robolectric.buildActivity(HelloActivity::class.java).setup().get()
    }

    /**
     * By default, one step moves the flow on by one SDK delay. settle runs ten seconds, so every
     * pending step ends.
     */
    private fun step(ms: Long = KastleMobile.DELAY) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun settle() = step(10_000)
    private fun bluetooth(on: Boolean) = shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on)
    private fun grantLocation() = shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)

    private fun answer(granted: Boolean) {
        if (granted) grantLocation() else shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        // After the shadow permission is set, the result is delivered by hand, and step(0) runs
        // whatever it queues without moving time.
        activity.onRequestPermissionsResult(1, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(if (granted) PERMISSION_GRANTED else PERMISSION_DENIED))
        step(0)
    }

    @Test
    fun k1_withoutGuidNoMobileKey() {
        start(null)
        // Without a GUID there is nothing to authorize, so the card says so and hides its button.
        assertEquals("No mobile key available" to View.GONE, info to button.visibility)
        assertEquals("Key 1", card.findViewById<TextView>(R.id.tvKeyOrderNumber).text.toString())
    }

    @Test
    fun k2_authorizesRegistersThenLogsIn() {
        grantLocation()
        start()
        // One read comes before any step and one after each of three steps: authorize, register,
        // authorize again, then scan.
        val seen = listOf(info) + List(3) { step(); info }
        assertEquals(listOf(AUTHORIZING, "Registering user\u2026", AUTHORIZING, SCANNING), seen)
        settle() // no reader in range: the scan's codes 0 and 7 leave the view alone
        assertEquals(SCANNING, info)
    }

    @Test
    fun k3_buttonsActByTag() {
        // A GUID the flow cannot use makes it fail and leaves a retry button.
        start("not-a-guid")
        settle()
        assertEquals("Operation failed, please try again" to "retry", shown)
        prefs.edit().putString("kastle_user_guid", GUID).commit()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val online = connectivity.activeNetworkInfo
        // Going offline lets authorizing proceed but stops registration, which leaves a register
        // button.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        button.performClick()
        step(0)
        assertEquals(AUTHORIZING, info)
        settle() // registering needs a network
        assertEquals("TAG_KASTLE_SDK_REGISTER", button.tag)
        shadowOf(connectivity).setActiveNetworkInfo(online)
        button.performClick()
        // Pressing the register button shows its status at once, before any time passes.
        assertEquals("Registering user\u2026", info)
        settle() // logged in, but scanning needs the location permission
        assertEquals(KEY_CARD, shown)
        // Pressing the key card without the location permission shows a permission snackbar
        // instead of scanning.
        button.performClick()
        step(0)
        val snackbar = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals(app.getString(R.string.salto_permission_error), snackbar.text.toString())
        grantLocation()
        button.performClick()
        // With the permission granted, the same press starts scanning at once.
        assertEquals(SCANNING, info)
    }

    @Test
    fun k4_bleStartAndReaderCallbacks() {
        grantLocation()
        // With Bluetooth off, the flow stops at the key card rather than scanning.
        bluetooth(false)
        start()
        settle()
        assertEquals(KEY_CARD, shown)
        bluetooth(true)
        KastleMobile.readers += KastleReader("Garage", -70, grantsAccess = false)
        button.performClick()
        settle() // the garage reader refuses (code 6): the key card is back
        assertEquals(KEY_CARD, shown)
        val door = KastleReader("Front door", -40).also { KastleMobile.readers += it }
        button.performClick()
        // One step after the press, the door is opening but not yet counted. The next step
        // completes the open, and scanning resumes.
        step()
        assertEquals("DOOR_OPEN_PROGRESS" to 0, KastleHelper.getInstance(app).getKastleState() to door.openCount)
        step()
        assertEquals(SCANNING to 1, info to door.openCount)
    }

    @Test
    fun k5_permissionChangesRefreshOrFallBack() {
        start()
        settle()
        KastleMobile.readers += KastleReader("Front door", -40)
        // Granting the permission through the result callback starts scanning straight away.
        answer(true)
        assertEquals(SCANNING, info)
        step() // the door is opening when the permission is taken away
        // Denying it while the door is opening drops back to the key card.
        answer(false)
        assertEquals(KEY_CARD, shown)
    }
}
