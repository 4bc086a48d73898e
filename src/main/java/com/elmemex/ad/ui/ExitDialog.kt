package com.elmemex.ad.ui

import android.app.Activity
import androidx.appcompat.app.AlertDialog

/**
 * Asked on Back from Home: leave finishes the app, stay closes the dialog.
 */
class ExitDialog(activity: Activity) : AlertDialog(activity) {
    init {
        setMessage("确定要退出吗？")
        setButton(BUTTON_POSITIVE, "退出") { _, _ -> activity.finishAffinity() }
        setButton(BUTTON_NEGATIVE, "取消") { _, _ -> dismiss() }
    }
}
