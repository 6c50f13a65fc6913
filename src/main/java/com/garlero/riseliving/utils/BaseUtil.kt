/*
 * Holds the fine location permission name as a compile-time constant.
 */
package com.garlero.riseliving.utils

import android.Manifest

object BaseUtil {
    const val locationPermission = Manifest.permission.ACCESS_FINE_LOCATION
}
