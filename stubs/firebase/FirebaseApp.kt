// Stand-in for Firebase (not served): the app instance.
package com.google.firebase

import android.content.Context

class FirebaseApp {
    companion object {
        @JvmStatic
        fun initializeApp(context: Context) = FirebaseApp()
    }
}
