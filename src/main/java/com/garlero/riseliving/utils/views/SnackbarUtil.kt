/*
 * Shows a long snackbar; a null view shows nothing, and a null message shows empty text.
 */
package com.garlero.riseliving.utils.views

import android.view.View
import com.google.android.material.snackbar.Snackbar

object SnackbarUtil {
    fun displaySnackbar(view: View?, message: String?) {
        view?.let { Snackbar.make(it, message.orEmpty(), Snackbar.LENGTH_LONG).show() }
    }
}
