/*
 * Fills activity_text's content view with the app's label and version, titled with R.string.about.
 */
package com.elmemex.base_library.ui

import android.widget.TextView
import com.elmemex.base_library.R
import com.elmemex.base_library.baseclass.BaseActivity

/**
 * The app's name and version.
 */
class AboutActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_text

    override fun initView() {
        setContentText(R.string.about)
        // The version name of this app's own installed package.
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        findViewById<TextView>(R.id.content).text =
            "${applicationInfo.loadLabel(packageManager)}\n${getString(R.string.version, version)}"
    }

    override fun initListener() {
    }
}
