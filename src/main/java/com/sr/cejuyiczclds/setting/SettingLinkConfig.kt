package com.sr.cejuyiczclds.setting

import android.content.Context
import android.content.Intent
import com.elmemex.base_library.utils.BaseConstant
import com.sr.cejuyiczclds.activity.WebViewActivity
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * The settings page's link rows, as the config server gives them for this package.
 */
class SettingLinkConfig(val data: List<SettingItem>?) {

    enum class LinkType { miniprogram, BMW, APK }

    /**
     * A web page (BMW) or APK at url, or a mini program: appId is the WeChat app, url its
     * original id and path the page to open.
     */
    class SettingItem(
        val name: String,
        val status: Boolean,
        val linkType: LinkType?,
        val url: String,
        val appId: String?,
        val path: String?
    ) {
        fun openBmw(context: Context) {
            context.startActivity(Intent(context, WebViewActivity::class.java).putExtra(WebViewActivity.URL_KEY, url))
        }

        fun openMiniProgram(): Boolean {
            val api = WXAPIFactory.createWXAPI(BaseConstant.application, appId)
            val req = WXLaunchMiniProgram.Req().apply {
                userName = url
                path = this@SettingItem.path
                miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
            }
            return api.sendReq(req)
        }
    }
}
