package com.garlero.riseliving

import android.content.Context

object ResourceProvider {
    lateinit var context: Context
}
