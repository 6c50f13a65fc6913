/*
 * A helper that networked tests call before building screens.
 */
package com.garlero.riseliving

import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.robolectric.RuntimeEnvironment
import stubs.server.ApiServer

/** Starts the API stand-in, points the app at it and runs Rx work in line, so each request ends before the next step. */
fun startServer(): String {
    // Trampoline runs both io and main-thread work on the calling thread, in order.
    RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
    val url = ApiServer.start()
    App.dataManager.baseUrl = url
    // The Auth0 domain takes the same address without its trailing slash.
    App.dataManager.auth0Domain = url.removeSuffix("/")
    // Rebuilding after the assignment makes the client use the new URL.
    App.updateServerAPI(RuntimeEnvironment.getApplication())
    return url
}
