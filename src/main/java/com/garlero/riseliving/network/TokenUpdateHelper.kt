package com.garlero.riseliving.network

/** Holds the refresh token used to extend the session. */
class TokenUpdateHelper {
    companion object {
        var refreshToken = ""

        fun updateRefreshToken(token: String) {
            refreshToken = token
        }
    }
}
