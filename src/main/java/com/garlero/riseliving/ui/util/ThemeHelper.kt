package com.garlero.riseliving.ui.util

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import com.garlero.riseliving.ui.util.data.DataManager

object ThemeHelper {
    fun applyTheme(mode: Int) = AppCompatDelegate.setDefaultNightMode(mode)

    fun saveAppTheme(isFromSettings: Boolean, context: Context, appTheme: String?, dataManager: DataManager) {
        val mode = when (appTheme) {
            "dark" -> AppCompatDelegate.MODE_NIGHT_YES
            "light" -> AppCompatDelegate.MODE_NIGHT_NO
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        dataManager.setSelectedThemeMode(mode)
        applyTheme(mode)
    }
}
