// Stand-in for the Datadog Android SDK 1.x (not served): tracking consent.
package com.datadog.android.privacy

/**
 * Only GRANTED here; the SDK also has NOT_GRANTED and PENDING.
 */
enum class TrackingConsent { GRANTED }
