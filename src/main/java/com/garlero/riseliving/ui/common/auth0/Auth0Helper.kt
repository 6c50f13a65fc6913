package com.garlero.riseliving.ui.common.auth0

import android.content.Context

import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationAPIClient
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.callback.Callback
import com.auth0.android.provider.WebAuthProvider
import com.auth0.android.request.DefaultClient
import com.auth0.android.request.NetworkingClient
import com.auth0.android.request.RequestOptions
import com.garlero.riseliving.BuildConfig
import com.garlero.riseliving.ui.common.login.inteface.OnAuth0Result
import com.garlero.riseliving.ui.util.data.DataManager

/** Auth0 sign-in in the browser (the email as login hint), then the signed-in user's profile. Results: "" or the error's description. */
class Auth0Helper private constructor(private val context: Context) {

    private lateinit var auth0: Auth0

    fun initAuth0Helper(dataManager: DataManager) {
        val domain = dataManager.auth0Domain
        // The SDK takes https domains only; a tenant on plain http (a local one) is reached by rewriting its URLs back.
        auth0 = Auth0(dataManager.getAuth0ClientId().orEmpty(), domain.removePrefix("http://"))
        if (domain.startsWith("http://")) {
            val client = DefaultClient()
            auth0.networkingClient = object : NetworkingClient {
                override fun load(url: String, options: RequestOptions) = client.load(url.replaceFirst("https:", "http:"), options)
            }
        }
    }

    fun login(email: String, listener: OnAuth0Result) {
        // The callback URI (scheme://domain/android/package/callback) is the one RedirectActivity's intent filter takes.
        WebAuthProvider.login(auth0)
            .withScheme(BuildConfig.APPLICATION_ID)
            .withParameters(mapOf("login_hint" to email))
            .start(context, callback(listener) { it.accessToken })
    }

    fun getProfile(accessToken: String, listener: OnAuth0Result) {
        AuthenticationAPIClient(auth0).userInfo(accessToken).start(callback(listener) { it.email })
    }

    private fun <T> callback(listener: OnAuth0Result, value: (T) -> String?) = object : Callback<T, AuthenticationException> {
        override fun onSuccess(result: T) = listener.onAuth0Result(value(result), "")
        override fun onFailure(error: AuthenticationException) = listener.onAuth0Result(null, error.getDescription())
    }

    companion object {
        fun getInstance(context: Context) = Auth0Helper(context)
    }
}
