package com.garlero.riseliving.models.resident.doorAccess

import io.realm.RealmObject

open class ActiveBeacon : RealmObject()
