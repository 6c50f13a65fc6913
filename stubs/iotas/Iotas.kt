// Stand-in for the Iotas smart-home SDK (not served): keeps the signed-in resident in its own preferences.
package com.iotas.sdk

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

object Iotas {
    private lateinit var prefs: SharedPreferences

    fun initialize(application: Application) {
        prefs = application.getSharedPreferences("iotas", Context.MODE_PRIVATE)
    }

    val loggedInUser: String? get() = prefs.getString("user", null)

    fun logout() = prefs.edit().remove("user").apply()
}
