/*
 * Shows a web page in an AgentWeb view that fills the layout's container, taking the address from
 * the URL_KEY intent extra and falling back to a fixed address when the extra is missing.
 */
package com.sr.cejuyiczclds.activity

import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.just.agentweb.AgentWeb
import com.sr.cejuyiczclds.R
import kotlinx.android.synthetic.main.act_webview_cjy.*

class WebViewActivity : AppCompatActivity() {
    private var agentWeb: AgentWeb? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_webview_cjy)
        var url = intent.getStringExtra(URL_KEY)
        if (url == null)
            url = "http://www.baidu.com"
        val builder = AgentWeb.with(this).setAgentWebParent(view, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        agentWeb = builder.useDefaultIndicator().createAgentWeb().ready().go(url)
    }


    override fun onBackPressed() {
        // Back first goes back in the page history; the activity closes only when back() returns
        // false or no AgentWeb was built.
        if (agentWeb == null || !agentWeb!!.back())
            super.onBackPressed()
    }

    companion object {
        const val URL_KEY = "url_key"
    }
}
