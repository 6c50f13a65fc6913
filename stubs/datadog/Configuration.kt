// Stand-in for the Datadog Android SDK 1.x (not served): credentials and configuration.
package com.datadog.android.core.configuration

import com.datadog.android.rum.tracking.ViewTrackingStrategy

class Credentials(clientToken: String, envName: String, variant: String, rumApplicationId: String?, serviceName: String?)

class Configuration {
    class Builder(logsEnabled: Boolean, tracesEnabled: Boolean, crashReportsEnabled: Boolean, rumEnabled: Boolean) {
        fun useViewTrackingStrategy(strategy: ViewTrackingStrategy) = this

        fun setFirstPartyHosts(hosts: List<String>) = this

        /**
         * Every builder setting is dropped, and build gives an empty Configuration.
         */
        fun build() = Configuration()
    }
}
