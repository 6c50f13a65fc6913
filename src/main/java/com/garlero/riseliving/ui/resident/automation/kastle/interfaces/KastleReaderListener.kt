package com.garlero.riseliving.ui.resident.automation.kastle.interfaces

interface KastleReaderListener {
    fun onLockOpenSuccess()
    fun onNotifyStateError(errorCode: Int?, error: String?)
    fun onKastleLockFound()
}
