package com.garlero.riseliving.ui.base

import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.garlero.riseliving.App
import com.garlero.riseliving.R
import com.garlero.riseliving.utils.views.SnackbarUtil
import com.google.firebase.analytics.FirebaseAnalytics
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

object AnalyticsNames {
    const val loginActivity = "Login"
}

abstract class BaseActivityWithBackground : AppCompatActivity() {
    val dataManager get() = App.dataManager
    val dbHelper get() = App.dbHelper
    val analyticsNames = AnalyticsNames
    private val subscriptions = CompositeDisposable()

    open fun initUi() {}

    open fun onContentLoadStart() {}

    fun rxAddSubscription(disposable: Disposable) {
        subscriptions.add(disposable)
    }

    override fun onDestroy() {
        subscriptions.clear()
        super.onDestroy()
    }

    fun sendFirebaseAnalyticsScreenView(screenName: String) {
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW,
            Bundle().apply { putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName) })
    }

    fun changeBackground(view: View?) {
        view?.setBackgroundColor(ContextCompat.getColor(this, R.color.blueTheme))
    }

    fun setBackGround() {
        window.setBackgroundDrawableResource(R.color.blueTheme)
    }

    fun hideKeyboard() {
        currentFocus?.let { (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(it.windowToken, 0) }
    }

    fun checkConnection(): Boolean {
        val connected = (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
        if (!connected) showSnackBarMessage(getString(R.string.common_no_internet))
        return connected
    }

    fun showDialogAlert(message: String, title: String) {
        AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
    }

    fun showSnackBarMessage(message: String) = SnackbarUtil.displaySnackbar(findViewById(android.R.id.content), message)
}
