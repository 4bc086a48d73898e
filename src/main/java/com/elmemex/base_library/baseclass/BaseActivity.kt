/*
 * Screen template whose onCreate sets getLayoutId's layout, shows or hides the title bar, then
 * runs initView and afterwards initListener, so both can find views.
 */
package com.elmemex.base_library.baseclass

import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {

    abstract fun getLayoutId(): Int

    /**
     * Whether the title bar shows above the layout.
     */
    open fun isActionBar(): Boolean = true

    abstract fun initView()

    abstract fun initListener()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        // Null when the theme has no action bar; isActionBar then has no effect.
        supportActionBar?.apply {
            if (isActionBar()) show() else hide()
        }
        initView()
        initListener()
    }

    fun setContentText(text: String) {
        // Sets the window title shown in the action bar.
        title = text
    }

    fun setContentText(@StringRes textId: Int) {
        setContentText(getString(textId))
    }
}
