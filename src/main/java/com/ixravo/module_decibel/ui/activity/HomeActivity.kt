/*
 * Home screen that pages between DecibelFragment, HistoryFragment and ToolsFragment in a
 * ViewPager, with three tab views kept in step with the current page. Clicking a tab looks up its
 * fragment by type and scrolls to that index. The page-change callback then clears all three tabs
 * and selects the one matching the shown fragment. A separate button asks for the camera
 * permission before opening AroundNoiseActivity. Back press shows ExitDialog.
 */
package com.ixravo.module_decibel.ui.activity

import android.Manifest
import android.content.Intent
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.ixravo.module_decibel.R
import com.ixravo.module_decibel.ui.fragment.DecibelFragment
import com.ixravo.module_decibel.ui.fragment.HistoryFragment
import com.ixravo.module_decibel.ui.fragment.ToolsFragment
import com.elmemex.ad.ui.ExitDialog
import com.elmemex.base_library.baseclass.BaseActivity
import com.elmemex.base_library.baseclass.BaseFragment
import com.elmemex.base_library.utils.toast
import com.yanzhenjie.permission.AndPermission
import kotlinx.android.synthetic.main.activity_home.*

class HomeActivity : BaseActivity() {

    // List order fixes the page indexes: 0 decibel, 1 history, 2 tools. The adapter hands out
    // these same instances.
    private val fragments by lazy {
        mutableListOf<BaseFragment>(
            DecibelFragment(),
            HistoryFragment(),
            ToolsFragment()
        )
    }

    override fun getLayoutId(): Int = R.layout.activity_home

    override fun isActionBar(): Boolean = false


    override fun initView() {


        // With this behavior only the visible page's fragment reaches RESUMED; the others stop at
        // STARTED.
        viewPagerHome.adapter = object : FragmentPagerAdapter(
            supportFragmentManager,
            BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        ) {
            override fun getItem(position: Int): BaseFragment = fragments[position]

            override fun getCount(): Int = fragments.size

        }

        // A limit of 3 with only 3 pages keeps every page alive once created.
        viewPagerHome.offscreenPageLimit = 3

        // onPageSelected is not called for the initial page, so the first tab is marked here.
        decibel.isSelected = true

    }

    override fun initListener() {
        peripheralNoise.setOnClickListener {

            // Opens AroundNoiseActivity only after the camera permission is granted; on denial it
            // shows a toast asking the user to enable it.
            AndPermission.with(this)
                .runtime()
                .permission(Manifest.permission.CAMERA)
                .onGranted {

                    startActivity(Intent(this, AroundNoiseActivity::class.java))

                }
                .onDenied {
                    toast("使用该功能需要开启相机权限")
                }
                .start()

        }

        decibel.setOnClickListener {
            // Finding the page by type rather than by a fixed index keeps tabs correct if the list
            // is reordered; if the type is absent the click does nothing.
            val found = fragments.firstOrNull {
                it is DecibelFragment
            }

            if (found != null) {
                viewPagerHome.setCurrentItem(
                    fragments.indexOf(found),
                    true
                )
            }

        }
        history.setOnClickListener {

            val found = fragments.firstOrNull {
                it is HistoryFragment
            }

            if (found != null) {
                viewPagerHome.setCurrentItem(
                    fragments.indexOf(found),
                    true
                )
            }

        }
        tools.setOnClickListener {

            val found = fragments.firstOrNull {
                it is ToolsFragment
            }

            if (found != null) {
                viewPagerHome.setCurrentItem(
                    fragments.indexOf(found),
                    true
                )
            }

        }
        viewPagerHome.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                decibel.isSelected = false
                history.isSelected = false
                tools.isSelected = false
                // Fragments of any other type fall back to highlighting the decibel tab.
                when (fragments[position]) {
                    is DecibelFragment -> {
                        decibel.isSelected = true
                    }
                    is HistoryFragment -> {
                        history.isSelected = true
                    }
                    is ToolsFragment -> {
                        tools.isSelected = true
                    }
                    else -> decibel.isSelected = true
                }

            }

        })
    }


    // Does not call super, so pressing back alone never finishes this activity.
    override fun onBackPressed() {
        ExitDialog(this).show()
    }
}
