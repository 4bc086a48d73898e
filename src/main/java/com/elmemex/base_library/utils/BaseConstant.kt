package com.elmemex.base_library.utils

import android.app.Application
import android.os.Handler
import android.os.Looper

object BaseConstant {
    /**
     * Set by the app's Application class before any screen opens.
     */
    lateinit var application: Application

    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The distribution channel sent with config requests.
     */
    var channel = "official"
}
