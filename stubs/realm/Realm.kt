// Stand-in for the Realm database (io.realm): its native library can't load on the JVM.
// Only the calls DBHelper makes; objects are kept in memory for the life of the instance.
package io.realm

abstract class RealmObject

class RealmQuery<E>(private val results: List<E>) {
    fun findAll(): List<E> = results
}

class Realm private constructor() {
    private val objects = ArrayList<RealmObject>()

    fun interface Transaction {
        fun execute(realm: Realm)

        fun interface OnSuccess {
            fun onSuccess()
        }
    }

    fun executeTransactionAsync(transaction: Transaction, onSuccess: Transaction.OnSuccess) {
        synchronized(objects) { transaction.execute(this) }
        onSuccess.onSuccess()
    }

    fun insertOrUpdate(model: RealmObject) {
        objects.remove(model)
        objects.add(model)
    }

    fun <E : RealmObject> where(clazz: Class<E>) = RealmQuery(synchronized(objects) { objects.filterIsInstance(clazz) })

    companion object {
        @JvmStatic
        fun getDefaultInstance() = Realm()
    }
}
