/*
 * Matches the whole string against Android's email address pattern, so partial matches fail.
 */
package com.garlero.riseliving.utils

import android.util.Patterns

object Utils {
    fun isEmailAddressValid(email: String) = Patterns.EMAIL_ADDRESS.matcher(email).matches()
}
