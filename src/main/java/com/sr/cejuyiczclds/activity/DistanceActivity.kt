package com.sr.cejuyiczclds.activity

import com.elmemex.base_library.baseclass.BaseActivity
import com.sr.cejuyiczclds.R

class DistanceActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_text

    override fun initView() {
    }

    override fun initListener() {
    }
}
