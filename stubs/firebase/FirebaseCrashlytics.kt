// Stand-in for Firebase Crashlytics (not served): reports nothing.
package com.google.firebase.crashlytics

class FirebaseCrashlytics {
    /**
     * Ignored, where Crashlytics uses it to turn crash collection on or off.
     */
    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {}

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseCrashlytics()
    }
}
