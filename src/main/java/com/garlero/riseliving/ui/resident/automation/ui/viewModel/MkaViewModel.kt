package com.garlero.riseliving.ui.resident.automation.ui.viewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MkaViewModel : ViewModel() {
    private val mobileKeySetup = MutableLiveData<Boolean>()
    private val bluetoothLocationPermission = MutableLiveData<Boolean>()

    fun observeOnMobileKeySetup() = mobileKeySetup

    fun observeOnBluetoothLocationPermission() = bluetoothLocationPermission
}
