package com.garlero.riseliving.di.component

import com.garlero.riseliving.network.ServerAPI
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface AppComponent {
    val serverAPI: ServerAPI
}
