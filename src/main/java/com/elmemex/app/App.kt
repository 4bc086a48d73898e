package com.elmemex.app

import android.app.Application
import com.elmemex.base_library.ActivityEntrance
import com.elmemex.base_library.utils.BaseConstant
import com.ixravo.module_decibel.ui.activity.HomeActivity

/**
 * The app's start code: hands the application to the base library and registers its screens.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        BaseConstant.application = this
        ActivityEntrance.HomeActivity.cls = HomeActivity::class.java
    }
}
