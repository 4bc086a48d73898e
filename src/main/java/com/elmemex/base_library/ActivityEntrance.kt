package com.elmemex.base_library

import android.app.Activity

/**
 * Screens that live outside the base library; the app's start code registers each one's class.
 */
enum class ActivityEntrance {
    HomeActivity;

    var cls: Class<out Activity>? = null
}
