// Stand-in for the Datadog Android SDK 1.x (not served): view tracking strategies.
package com.datadog.android.rum.tracking

interface ViewTrackingStrategy

class MixedViewTrackingStrategy(trackExtras: Boolean) : ViewTrackingStrategy
