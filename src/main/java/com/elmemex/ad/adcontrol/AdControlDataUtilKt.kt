/*
 * Reads the string stored under the given page key through SPUtil and parses it as a TypeBean,
 * returning null if parsing throws.
 */
@file:JvmName("AdControlDataUtilKt")

package com.elmemex.ad.adcontrol

import com.elmemex.ad.net.GsonUtils
import com.elmemex.ad.net.TypeBean
import com.elmemex.base_library.utils.SPUtil

fun getPageControlData(page: String): TypeBean? {
    val controlInfo = SPUtil.getInstance().getString(page)
    return try {
        GsonUtils.parseObject(controlInfo, TypeBean::class.java)
    } catch (e: Exception) {
        null
    }
}
