package com.garlero.riseliving.ui.resident.automation.kastle.viewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class KastleViewModel : ViewModel() {
    private var kastleState = MutableLiveData<String>()
    private val kastlePermissionResult = MutableLiveData<Boolean>()

    fun observeOnKastleState() = kastleState

    fun observeOnKastlePermissionResult() = kastlePermissionResult

    // A fresh LiveData detaches every earlier observer: KastleHelper posts only to the current one.
    fun reset() {
        kastleState = MutableLiveData()
    }
}
