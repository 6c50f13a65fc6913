package com.garlero.riseliving.ui.util.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.garlero.riseliving.App
import com.garlero.riseliving.R
import com.garlero.riseliving.interfaces.OnDBDataLoadedListener
import com.garlero.riseliving.models.resident.common.HomeCheckResponse
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import io.realm.RealmObject
import timber.log.Timber

class BaseServerDataHelper(context: Context) {

    fun loadBaseInfoFromServerAndSaveToDB(context: Context, dataManager: DataManager, dbHelper: DBHelper) =
        fetch(App.serverResidentAPI.getBaseInfo()) { dbHelper.saveObjectToDBAsync(it) }

    companion object {
        private lateinit var dbHelper: DBHelper

        fun setDBHelper(dbHelper: DBHelper, realm: Realm) {
            Companion.dbHelper = dbHelper
        }

        private fun <T : RealmObject> fetch(call: Observable<T>, onResult: (T) -> Unit) {
            call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ onResult(it) }, { Timber.e(it) })
        }

        fun getHomeCheckAndSave(context: Context, showLoader: Boolean, activity: Activity?, dataManager: DataManager, listener: OnDBDataLoadedListener?) =
            fetch(App.serverResidentAPI.getHomeCheck()) { homeCheck: HomeCheckResponse ->
                dbHelper.saveObjectToDBAsync(homeCheck, object : OnDBDataLoadedListener {
                    override fun onDBDataSaved() {
                        listener?.onUserDBDataSaved(homeCheck)
                    }
                })
            }

        // Stores the notice, so it shows again on every resume until it is cleared, and shows it now.
        fun checkLoginAndValidateSettingsStatus(activity: Activity, code: String?, message: String?, playStoreUrl: String, isForceUpgrade: Boolean = code == "app_update_require") {
            App.dataManager.setAppUpgrade(isForceUpgrade, playStoreUrl, message)
            AlertDialog.Builder(activity).setMessage(message).setCancelable(!isForceUpgrade)
                .setPositiveButton(R.string.update) { _, _ -> activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl))) }
                .apply { if (!isForceUpgrade) setNegativeButton(R.string.later) { _, _ -> App.dataManager.clearAppUpgradePreferences() } }
                .show()
        }
    }
}
