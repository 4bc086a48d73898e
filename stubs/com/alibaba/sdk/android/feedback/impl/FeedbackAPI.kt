/*
 * Stand-in for the feedback SDK's FeedbackAPI (not served): openFeedbackActivity() opens a plain
 * screen to write feedback, and sending keeps the text on the device (preferences "feedback").
 */
package com.alibaba.sdk.android.feedback.impl

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import com.elmemex.base_library.utils.BaseConstant

object FeedbackAPI {
    @JvmStatic
    fun openFeedbackActivity() {
        val app = BaseConstant.application
        app.startActivity(Intent(app, FeedbackActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

class FeedbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "意见反馈"
        val input = EditText(this).apply { hint = "请输入您的意见" }
        val send = Button(this).apply { text = "提交" }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(input)
            addView(send)
        })
        send.setOnClickListener {
            val text = input.text.toString().trim()
            if (text.isEmpty()) {
                Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val sp = getSharedPreferences("feedback", Context.MODE_PRIVATE)
            // The text is appended to the "sent" preference with a NUL after each entry and is
            // never uploaded, unlike the real feedback SDK, which sends feedback to its service.
            sp.edit().putString("sent", sp.getString("sent", "") + text + '\u0000').apply()
            Toast.makeText(this, "提交成功", Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}
