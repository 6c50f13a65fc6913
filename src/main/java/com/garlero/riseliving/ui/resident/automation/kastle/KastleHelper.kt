package com.garlero.riseliving.ui.resident.automation.kastle

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context

import com.garlero.riseliving.ui.resident.automation.kastle.interfaces.KastleReaderListener
import com.garlero.riseliving.ui.resident.automation.kastle.viewModel.KastleViewModel
import com.garlero.riseliving.ui.util.data.DBHelper
import com.garlero.riseliving.ui.util.data.DataManager
import com.kastle.mobile.KastleMobile
import com.kastle.mobile.KastleReader
import com.kastle.mobile.KastleScanCallback

class KastleHelper private constructor(private var context: Context) {
    private var kastleState = ""
    private var dataManager: DataManager? = null
    private var kastleViewModel: KastleViewModel? = null
    private var readerListener: KastleReaderListener? = null

    private val scanCallback = object : KastleScanCallback {
        override fun onScanState(code: Int, message: String) {
            readerListener?.onNotifyStateError(code, message)
        }

        override fun onReaderFound(reader: KastleReader) {
            postState("DOOR_OPEN_PROGRESS")
            readerListener?.onKastleLockFound()
        }

        override fun onDoorResult(reader: KastleReader, code: Int) {
            // Not posted: the holder would answer with a new scan and open the door again.
            kastleState = "KASTLE_BLE_SUCCESS"
            if (code == KastleMobile.OK) readerListener?.onLockOpenSuccess()
            else readerListener?.onNotifyStateError(code, "${reader.name}: access denied")
        }
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: KastleHelper? = null

        fun getInstance(context: Context) = instance ?: KastleHelper(context.applicationContext).also { instance = it }
    }

    fun initApp(application: Application) {
        context = application
        kastleState = ""
    }

    fun initializeKastleSDK() = KastleMobile.initialize(context)

    fun initDataHelper(dbHelper: DBHelper, dataManager: DataManager) {
        this.dataManager = dataManager
    }

    fun updateKastleViewModel(viewModel: KastleViewModel?) {
        kastleViewModel = viewModel
    }

    fun getKastleState() = kastleState

    fun isUserLoggedIn() = KastleMobile.user != null

    private fun postState(state: String) {
        kastleState = state
        kastleViewModel?.observeOnKastleState()?.postValue(state)
    }

    fun initKastleIntegration() {
        val guid = dataManager?.getKastleUserGUID()
        if (guid.isNullOrEmpty()) return
        postState("LOG_IN_PROGRESS")
        KastleMobile.login(guid) { code ->
            when (code) {
                KastleMobile.OK -> postState("LOGGED_IN_SUCCESS")
                KastleMobile.NOT_REGISTERED -> {
                    postState("REGISTER_REQUIRED")
                    registerUser()
                }
                else -> postState("LOG_IN_FAILED")
            }
        }
    }

    fun registerUser() {
        val guid = dataManager?.getKastleUserGUID() ?: return
        postState("REGISTER_KASTLE_PROGRESS")
        KastleMobile.register(guid) { code ->
            if (code == KastleMobile.OK) initKastleIntegration() else postState("REGISTER_KASTLE_FAILED")
        }
    }

    fun initBLE() {
        if (KastleMobile.bleStarted) {
            postState("KASTLE_BLE_SUCCESS")
        } else if (kastleState != "INIT_BLE") {
            postState("INIT_BLE")
            KastleMobile.startBle { code -> postState(if (code == KastleMobile.OK) "KASTLE_BLE_SUCCESS" else "KASTLE_BLE_ERROR") }
        }
    }

    fun refreshReaderData() {
        if (KastleMobile.bleStarted) KastleMobile.scan(scanCallback) else initBLE()
    }

    fun registerReaderCallBack(listener: KastleReaderListener) {
        readerListener = listener
    }

    fun unregisterReaderCallback() {
        readerListener = null
    }

    // A permission answer may unblock the scan (location) or BLE (a retry after Bluetooth was turned on).
    fun updateSDKPermissionResult() {
        if (isUserLoggedIn()) refreshReaderData()
    }
}
