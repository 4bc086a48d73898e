package com.elmemex.app

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.elmemex.app.TestScreens.click
import com.elmemex.app.TestScreens.clickText
import com.elmemex.app.TestScreens.dialog
import com.elmemex.app.TestScreens.idle
import com.ixravo.module_decibel.ui.activity.HomeActivity
import com.ixravo.module_decibel.ui.fragment.DecibelFragment
import com.ixravo.module_decibel.ui.fragment.HistoryFragment
import com.ixravo.module_decibel.ui.fragment.ToolsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    private val pager = home.findViewById<ViewPager>(R.id.viewPagerHome)
    private val tabs = listOf(R.id.decibel, R.id.history, R.id.tools).map { home.findViewById<View>(it) }

    private fun assertPage(index: Int, type: Class<*>) {
        idle()
        assertEquals(index, pager.currentItem)
        assertTrue(type.isInstance(home.supportFragmentManager.fragments.first { it.isResumed }))
        assertEquals(listOf(0, 1, 2).map { it == index }, tabs.map { it.isSelected })
    }

    @Test
    fun threePagesByTabAndSwipe() {
        assertEquals(3, home.supportFragmentManager.fragments.count { it.view != null })
        assertPage(0, DecibelFragment::class.java)
        home.click(R.id.tools)
        assertPage(2, ToolsFragment::class.java)
        pager.currentItem = 1
        assertPage(1, HistoryFragment::class.java)
        home.click(R.id.decibel)
        assertPage(0, DecibelFragment::class.java)
    }

    @Test
    fun backAsksBeforeLeaving() {
        home.onBackPressed()
        dialog()!!.clickText("取消")
        assertNull(dialog())
        assertFalse(home.isFinishing)
        home.onBackPressed()
        dialog()!!.clickText("退出")
        assertTrue(home.isFinishing)
    }
}
