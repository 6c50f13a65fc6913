package com.garlero.riseliving.network

import com.garlero.riseliving.models.common.Auth0Response
import com.garlero.riseliving.models.common.LoginResponse
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ServerAPI {
    @FormUrlEncoded
    @POST("api/v1/auth0/check")
    fun checkAuth0(@Field("email") email: String, @Field("type") type: String): Observable<Auth0Response>

    @FormUrlEncoded
    @POST("api/v1/login")
    fun login(@Field("email") email: String, @Field("password") password: String, @Field("token") token: String, @Field("app_version") appVersion: Int): Observable<LoginResponse>
}
