package com.garlero.riseliving.ui.common.rxBus

import com.garlero.riseliving.models.resident.doorAccess.ActiveBeacon

class Event {
    var activeBeaconList: List<ActiveBeacon>? = null

    fun getActiveBeacons(activeBeacons: List<ActiveBeacon>) = apply { activeBeaconList = activeBeacons }
}
