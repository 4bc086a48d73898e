/*
 * Short toasts from a Context or a Fragment, and error logs under the tag "eLog".
 */
package com.elmemex.base_library.utils

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.Fragment

fun toast(context: Context, msg: String) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}

@JvmName("contextToast")
fun Context.toast(msg: String) = toast(this, msg)

fun Fragment.toast(msg: String) {
    // A detached fragment has no context, so nothing is shown.
    context?.let { toast(it, msg) }
}

fun eLog(msg: String) {
    Log.e("eLog", msg)
}
