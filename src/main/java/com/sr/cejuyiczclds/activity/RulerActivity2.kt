package com.sr.cejuyiczclds.activity

import com.elmemex.base_library.baseclass.BaseActivity
import com.sr.cejuyiczclds.R

class RulerActivity2 : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_ruler

    override fun initView() {
        setContentText("直尺")
    }

    override fun initListener() {
    }
}
