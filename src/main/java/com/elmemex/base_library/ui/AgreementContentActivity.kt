/*
 * Shows one of two texts in activity_text's content view, chosen by the FLAG extra that
 * AgreementActivity sends.
 */
package com.elmemex.base_library.ui

import android.widget.TextView
import com.elmemex.base_library.R
import com.elmemex.base_library.baseclass.BaseActivity

/**
 * Shows the privacy policy (flag "yingsi") or the service agreement (flag "fuwu").
 */
class AgreementContentActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_text

    override fun initView() {
        // Any other flag, or a missing extra (null), counts as not privacy and shows the service
        // agreement.
        val privacy = intent.getStringExtra(FLAG) == PRIVACY
        // The title and the body follow the same choice, so they always match.
        setContentText(if (privacy) R.string.privacy_policy else R.string.service_agreement)
        findViewById<TextView>(R.id.content).setText(
            if (privacy) R.string.privacy_policy_content else R.string.service_agreement_content
        )
    }

    override fun initListener() {
    }

    companion object {
        const val FLAG = "agreement_flag"
        const val PRIVACY = "yingsi"
        const val SERVICE = "fuwu"
    }
}
