/*
 * Picks the app's locale from stored preferences and builds contexts that use it. Call
 * setAppLocale first, or wrapContext applies the default locale captured when the object was first
 * loaded.
 */
package com.garlero.riseliving.utils

import android.content.Context
import android.content.res.Configuration
import com.garlero.riseliving.ui.util.data.DataManager
import java.util.Locale

object LocaleHelper {
    var appLocale: Locale = Locale.getDefault()
        private set

    fun setAppLocale(context: Context) = setAppLocale(DataManager(context.getSharedPreferences("loginData", Context.MODE_PRIVATE)))

    // The user's own locale wins, then the property manager's, then the device language.
    fun setAppLocale(dataManager: DataManager) {
        val language = listOf(dataManager.getUserLocale(), dataManager.getPropertyManagerLocale(), dataManager.getDeviceLanguage())
            .firstOrNull { !it.isNullOrEmpty() }
        // Underscores become hyphens, so a stored value like pt_BR parses as the tag pt-BR. With
        // no stored value, the device default is used.
        appLocale = if (language == null) Locale.getDefault() else Locale.forLanguageTag(language.replace('_', '-'))
    }

    fun wrapContext(context: Context): Context = context.createConfigurationContext(
        Configuration(context.resources.configuration).apply {
            setLocale(appLocale)
            // Layout direction follows the locale, so right-to-left languages mirror the layout.
            setLayoutDirection(appLocale)
        })
}
