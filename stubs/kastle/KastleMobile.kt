// Stands in for the Kastle mobile-credential SDK (Kastle's service and its BLE door readers, here `readers`).
// Results come on the main thread DELAY ms later.
package com.kastle.mobile

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import java.util.UUID

class KastleReader(val name: String, val rssi: Int, val grantsAccess: Boolean = true, var openCount: Int = 0)

interface KastleScanCallback {
    fun onScanState(code: Int, message: String)
    fun onReaderFound(reader: KastleReader)
    fun onDoorResult(reader: KastleReader, code: Int)
}

object KastleMobile {
    const val OK = 0
    const val UNKNOWN_USER = 1
    const val NOT_REGISTERED = 2
    const val NO_NETWORK = 3
    const val BLUETOOTH_OFF = 4
    const val NO_LOCATION_PERMISSION = 5
    const val ACCESS_DENIED = 6
    const val NO_READER_IN_RANGE = 7
    const val DELAY = 500L

    val readers = mutableListOf<KastleReader>()
    var user: String? = null
        private set
    private var bleOn = false
    val bleStarted get() = bleOn && BluetoothAdapter.getDefaultAdapter()?.isEnabled == true
    private var scanning = false
    private lateinit var context: Context
    private val registered get() = context.getSharedPreferences("kastle_mobile", Context.MODE_PRIVATE)

    fun initialize(context: Context) {
        this.context = context.applicationContext
        user = null
        bleOn = false
        scanning = false
    }

    private fun later(delay: Long = DELAY, block: () -> Unit) = Handler(Looper.getMainLooper()).postDelayed(block, delay)

    fun login(guid: String, result: (Int) -> Unit) {
        user = null
        later {
            val code = if (runCatching { UUID.fromString(guid) }.isFailure) UNKNOWN_USER
                else if (registered.getBoolean(guid, false)) OK else NOT_REGISTERED
            if (code == OK) user = guid
            result(code)
        }
    }

    fun register(guid: String, result: (Int) -> Unit) = later {
        val online = context.getSystemService(ConnectivityManager::class.java).activeNetworkInfo?.isConnected == true
        if (online) registered.edit().putBoolean(guid, true).apply()
        result(if (online) OK else NO_NETWORK)
    }

    fun startBle(result: (Int) -> Unit) = later {
        bleOn = BluetoothAdapter.getDefaultAdapter()?.isEnabled == true
        result(if (bleOn) OK else BLUETOOTH_OFF)
    }

    // One pass: opens the nearest reader in range. A scan asked for while one runs is ignored.
    fun scan(callback: KastleScanCallback) {
        if (scanning) return
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            later(0) { callback.onScanState(NO_LOCATION_PERMISSION, "No location permission") }
            return
        }
        scanning = true
        later(0) { callback.onScanState(OK, "Scanning") }
        later {
            val reader = readers.maxByOrNull { it.rssi }
            if (reader == null) {
                scanning = false
                return@later callback.onScanState(NO_READER_IN_RANGE, "No reader in range")
            }
            callback.onReaderFound(reader)
            later {
                scanning = false
                if (reader.grantsAccess) reader.openCount++
                callback.onDoorResult(reader, if (reader.grantsAccess) OK else ACCESS_DENIED)
            }
        }
    }
}
