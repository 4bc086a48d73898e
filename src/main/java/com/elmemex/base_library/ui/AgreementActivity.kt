/*
 * Runs the agreement screen. The two links open AgreementContentActivity with the matching flag.
 * Agree stores "agreement" = true, opens the registered home screen and closes this one; disagree
 * only closes it.
 */
package com.elmemex.base_library.ui

import android.content.Intent
import android.view.View
import com.elmemex.base_library.ActivityEntrance
import com.elmemex.base_library.R
import com.elmemex.base_library.baseclass.BaseActivity
import com.elmemex.base_library.utils.SPUtil

/**
 * First run: the user agrees to the privacy policy and service agreement, or leaves.
 */
class AgreementActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_agreement

    override fun initView() {
        setContentText(R.string.agreement_title)
    }

    override fun initListener() {
        findViewById<View>(R.id.privacy).setOnClickListener { openContent(AgreementContentActivity.PRIVACY) }
        findViewById<View>(R.id.service).setOnClickListener { openContent(AgreementContentActivity.SERVICE) }
        findViewById<View>(R.id.agree).setOnClickListener {
            // Stored before the home screen starts, so the agreement is already kept once home
            // runs.
            SPUtil.getInstance().putBoolean("agreement", true)
            // When no home class has been registered, nothing starts, and the next line still
            // closes this screen.
            ActivityEntrance.HomeActivity.cls?.let { startActivity(Intent(this, it)) }
            finish()
        }
        findViewById<View>(R.id.disagree).setOnClickListener { finish() }
    }

    private fun openContent(flag: String) {
        startActivity(Intent(this, AgreementContentActivity::class.java).putExtra(AgreementContentActivity.FLAG, flag))
    }
}
