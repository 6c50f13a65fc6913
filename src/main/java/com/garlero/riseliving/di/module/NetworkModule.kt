package com.garlero.riseliving.di.module

import com.garlero.riseliving.App
import com.garlero.riseliving.network.ServerAPI
import com.garlero.riseliving.network.ServerResidentAPI
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
class NetworkModule {

    // Unscoped: each API handed out is built on the base URL stored at that moment.
    @Provides
    fun provideRetrofit(): Retrofit = Retrofit.Builder()
        .baseUrl(App.dataManager.baseUrl)
        .client(OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $authToken").build())
        }.build())
        .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()

    @Provides
    fun provideServerAPI(retrofit: Retrofit): ServerAPI = retrofit.create(ServerAPI::class.java)

    @Provides
    fun provideServerResidentAPI(retrofit: Retrofit): ServerResidentAPI = retrofit.create(ServerResidentAPI::class.java)

    companion object {
        var authToken = ""

        fun updateAuthToken(token: String) {
            authToken = token
        }
    }
}
