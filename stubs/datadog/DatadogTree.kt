// Stand-in for the Datadog Android SDK 1.x (not served): the Timber tree that hands Timber's logs to a Logger.
package com.datadog.android.timber

import com.datadog.android.log.Logger
import timber.log.Timber

class DatadogTree(private val logger: Logger) : Timber.Tree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) = logger.log(priority, message, t)
}
