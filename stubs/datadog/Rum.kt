// Stand-in for the Datadog Android SDK 1.x (not served): the RUM monitor.
package com.datadog.android.rum

class RumMonitor {
    class Builder {
        fun sampleRumSessions(samplingRate: Float) = this

        fun build() = RumMonitor()
    }
}

object GlobalRum {
    @JvmStatic
    fun registerIfAbsent(monitor: RumMonitor) = true
}
