package com.garlero.riseliving.ui.util.data

import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate
import com.garlero.riseliving.App
import com.garlero.riseliving.R

/** Reads and writes the "loginData" preferences, under the keys LoginActivity writes at login. */
class DataManager(private val prefs: SharedPreferences) {

    private fun string(key: String) = prefs.getString(key, null)

    private fun put(key: String, value: Any?) = prefs.edit().apply {
        when (value) {
            null -> remove(key)
            is Boolean -> putBoolean(key, value)
            is Int -> putInt(key, value)
            else -> putString(key, value.toString())
        }
    }.apply()

    var baseUrl: String
        get() = string("base_url") ?: ""
        set(value) = put("base_url", value)
    var auth0Domain: String
        get() = string("auth0_domain") ?: App.context.getString(R.string.auth0_domain)
        set(value) = put("auth0_domain", value)
    val isActive: Boolean? get() = prefs.getBoolean("isActive", false)
    val loginLifeStart get() = string("login_lifestart")
    val userType get() = string("user_type_id")
    val selectedThemeMode get() = prefs.getInt("selected_theme_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    val isForceUpgrade: Boolean? get() = if (prefs.contains("force_upgrade")) prefs.getBoolean("force_upgrade", false) else null

    fun getAuthToken() = string("token")
    fun getUserEmail() = string("email")
    fun getUserName() = listOfNotNull(string("firstname"), string("lastname")).joinToString(" ").ifEmpty { null }
    fun isResident() = !string("resident_roles_id").isNullOrEmpty()
    fun resetDataLoadUsers() = put("data_load_users", null)
    fun setSelectedThemeMode(mode: Int) = put("selected_theme_mode", mode)

    fun getPlayStoreUrl() = string("play_store_url")
    fun getAppUpdateMessage() = string("app_update_message")
    fun setAppUpgrade(isForceUpgrade: Boolean, playStoreUrl: String, message: String?) {
        put("force_upgrade", isForceUpgrade)
        put("play_store_url", playStoreUrl)
        put("app_update_message", message ?: "")
    }
    fun clearAppUpgradePreferences() = prefs.edit().remove("force_upgrade").remove("play_store_url").remove("app_update_message").apply()

    fun getDeviceLanguage() = string("device_language")
    fun setDeviceLanguage(language: String) = put("device_language", language)
    fun getUserLocale() = string("user_locale")
    fun setUserLocale(locale: String) = put("user_locale", locale)
    fun getPropertyManagerLocale() = string("property_manager_locale")
    fun setPropertyManagerLocale(locale: String) = put("property_manager_locale", locale)

    fun getAuth0ClientId() = string("auth0_client_id")
    fun setAuth0ClientId(clientId: String) = put("auth0_client_id", clientId)
    fun setLoggedInViaAuth0(value: Boolean) = put("logged_in_via_auth0", value)
    fun setAuthBearerTokenExpirationTime(time: String) = put("auth_token_expires_at", time)
    fun setDwollaCustomerId(id: String) = put("dwolla_customer_id", id)
    fun setIsPaymentTermsAndConditionsAccepted(value: Boolean) = put("payment_terms_accepted", value)
    fun setSaltoUserRegistered(value: Boolean) = put("salto_user_registered", value)
    fun setSaltoLoginRequired(value: Boolean) = put("salto_login_required", value)
    fun setSaltoUserEmailId(email: String) = put("salto_user_email", email)
    fun setSaltoSvnUser(value: Boolean) = put("salto_svn_user", value)
    fun setOpenPathUserRegister(value: Boolean) = put("open_path_user_registered", value)
    fun setTenantAdmin(value: Boolean) = put("tenant_admin", value)
    fun getKastleUserGUID() = string("kastle_user_guid")
    fun setKastleUserGUID(guid: String?) = put("kastle_user_guid", guid)
    fun getHasKastleAccessProfile() = prefs.getBoolean("has_kastle_access_profile", false)
    fun setHasKastleAccessProfile(value: Boolean) = put("has_kastle_access_profile", value)
}
