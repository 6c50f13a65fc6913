// Stand-in for the Datadog Android SDK 1.x (not served): its logger, which here writes to logcat under the logger's name.
package com.datadog.android.log

import android.util.Log

class Logger(private val name: String) {
    fun log(priority: Int, message: String, throwable: Throwable?) {
        Log.println(priority, name, if (throwable == null) message else message + "\n" + Log.getStackTraceString(throwable))
    }

    class Builder {
        private var name = ""

        fun setLoggerName(name: String) = apply { this.name = name }

        fun setNetworkInfoEnabled(enabled: Boolean) = this

        /**
         * Ignored: this logger always writes to logcat, even when false, and never sends to
         * Datadog.
         */
        fun setLogcatLogsEnabled(enabled: Boolean) = this

        fun setDatadogLogsEnabled(enabled: Boolean) = this

        fun setBundleWithRumEnabled(enabled: Boolean) = this

        fun build() = Logger(name)
    }
}
