// Stand-in for the Datadog Android SDK 1.x (not served): the SDK's entry point. Nothing is sent anywhere.
package com.datadog.android

import android.content.Context
import com.datadog.android.core.configuration.Configuration
import com.datadog.android.core.configuration.Credentials
import com.datadog.android.privacy.TrackingConsent

object Datadog {
    @JvmStatic
    fun initialize(context: Context, credentials: Credentials, configuration: Configuration, trackingConsent: TrackingConsent) {}

    @JvmStatic
    fun setVerbosity(level: Int) {}

    @JvmStatic
    fun setUserInfo(id: String?, name: String?, email: String?) {}
}
