package com.garlero.riseliving.interfaces

import com.garlero.riseliving.models.resident.common.HomeCheckResponse

interface OnDBDataLoadedListener {
    fun onDBDataSaved() {}

    fun onUserDBDataSaved(homeCheckUserResponse: HomeCheckResponse) {}
}
