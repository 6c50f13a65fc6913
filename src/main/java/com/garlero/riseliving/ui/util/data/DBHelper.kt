package com.garlero.riseliving.ui.util.data

import com.garlero.riseliving.interfaces.OnDBDataLoadedListener
import io.realm.Realm
import io.realm.RealmObject

class DBHelper(private val realm: Realm) {

    fun <T : RealmObject> getObjectListByClass(model: T): List<T> = realm.where(model.javaClass).findAll()

    fun saveObjectToDBAsync(model: RealmObject, listener: OnDBDataLoadedListener? = null) {
        realm.executeTransactionAsync({ it.insertOrUpdate(model) }) { listener?.onDBDataSaved() }
    }
}
