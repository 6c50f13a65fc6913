package com.garlero.riseliving.di.component

import com.garlero.riseliving.network.ServerResidentAPI
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface AppResidentComponent {
    val serverResidentAPI: ServerResidentAPI
}
