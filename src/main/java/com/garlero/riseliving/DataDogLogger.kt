package com.garlero.riseliving

import com.datadog.android.log.Logger

object DataDogLogger {
    var logger: Logger? = null
}
