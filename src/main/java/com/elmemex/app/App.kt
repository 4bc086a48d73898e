package com.elmemex.app

import android.app.Application
import com.elmemex.ad.net.PageControlService
import com.elmemex.base_library.ActivityEntrance
import com.elmemex.base_library.retrofit.HttpUtils
import com.elmemex.base_library.utils.BaseConstant
import com.elmemex.base_library.utils.SPUtil
import com.ixravo.module_decibel.ui.activity.HomeActivity
import io.reactivex.schedulers.Schedulers

/**
 * The app's start code: hands the application to the base library, registers its screens and
 * fetches the pages' ad control data.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        BaseConstant.application = this
        ActivityEntrance.HomeActivity.cls = HomeActivity::class.java
        fetchPageControlData()
    }

    /**
     * Keeps each page's ad control data in SPUtil under the page's name, where getPageControlData
     * reads it.
     */
    private fun fetchPageControlData() {
        HttpUtils.setServiceForIxravoConfig(PageControlService::class.java).getPageControlData(packageName)
            .subscribeOn(Schedulers.io())
            .subscribe({ pages ->
                pages.forEach { (page, data) -> SPUtil.getInstance().putString(page, data.toString()) }
            }, { it.printStackTrace() })
    }
}
