package com.garlero.riseliving.network

import com.garlero.riseliving.models.common.PropertyData
import com.garlero.riseliving.models.resident.common.HomeCheckResponse
import io.reactivex.Observable
import retrofit2.http.GET

interface ServerResidentAPI {
    @GET("api/v1/home-check")
    fun getHomeCheck(): Observable<HomeCheckResponse>

    @GET("api/v1/base-info")
    fun getBaseInfo(): Observable<PropertyData>
}
