package com.elmemex.app

import android.widget.TextView
import com.elmemex.app.TestScreens.click
import com.elmemex.app.TestScreens.opened
import com.elmemex.base_library.ui.AgreementActivity
import com.elmemex.base_library.ui.AgreementContentActivity
import com.elmemex.base_library.utils.SPUtil
import com.ixravo.module_decibel.ui.activity.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgreementTest {
    private val agreement = Robolectric.buildActivity(AgreementActivity::class.java).setup().get()

    @Test
    fun linksShowTheirTextsAndAgreeOpensHome() {
        agreement.click(R.id.privacy)
        val privacy = opened(AgreementContentActivity::class.java)
        assertEquals("yingsi", privacy.intent.getStringExtra("agreement_flag"))
        assertTrue(privacy.findViewById<TextView>(R.id.content).text.startsWith("本应用仅在"))
        agreement.click(R.id.service)
        assertEquals("服务协议", opened(AgreementContentActivity::class.java).title)

        agreement.click(R.id.agree)
        assertTrue(SPUtil.getInstance().getBoolean("agreement"))
        opened(HomeActivity::class.java)
        assertTrue(agreement.isFinishing)
    }

    @Test
    fun disagreeLeaves() {
        agreement.click(R.id.disagree)
        assertTrue(agreement.isFinishing)
        assertFalse(SPUtil.getInstance().getBoolean("agreement"))
    }
}
