package com.garlero.riseliving.models.resident.common

import io.realm.RealmObject

open class HomeCheckResponse : RealmObject()
