package com.garlero.riseliving.ui.resident.automation

import android.app.Application
import android.content.Context
import com.garlero.riseliving.App
import com.iotas.sdk.Iotas

class IntegrationHelper private constructor() {

    fun initializeIotasSDK(application: Application) = Iotas.initialize(application)

    // A smart-home session left by another user is closed, so the new user never acts on it.
    fun checkPreviousUserIntegration() {
        val previousUser = Iotas.loggedInUser ?: return
        if (previousUser != App.dataManager.getUserEmail()) Iotas.logout()
    }

    companion object {
        private val instance = IntegrationHelper()

        fun getInstance(context: Context) = instance
    }
}
