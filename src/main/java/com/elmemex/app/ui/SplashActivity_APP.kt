/*
 * Shows a splash screen that waits for the record-audio permission before moving on. onCreate
 * calls askPermissions, which either posts toMain after a delay of 1000 or asks the system for the
 * permission. On devices older than M, or when the permission is already held, it takes the
 * delayed path. onRequestPermissionsResult calls toMain at once on a full grant; otherwise it
 * shows a dialog that retries or finishes. toMain opens the home or agreement screen based on a
 * stored flag, then finishes this activity.
 */
package com.elmemex.app.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.elmemex.app.R
import com.elmemex.base_library.ActivityEntrance
import com.elmemex.base_library.ui.AgreementActivity
import com.elmemex.base_library.utils.BaseConstant
import com.elmemex.base_library.utils.SPUtil

class SplashActivity_APP : AppCompatActivity() {

    private val permission = arrayOf(android.Manifest.permission.RECORD_AUDIO)
    /**
     * Read once when the activity is constructed, so a change to the stored flag after that is not
     * seen by toMain.
     */
    private val isAgreement = SPUtil.getInstance().getBoolean("agreement")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_splash_app)
        askPermissions(permission) {
            toMain()
        }
    }

    private fun askPermissions(permission: Array<String>, action: () -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val grants = permission.map {
                ContextCompat.checkSelfPermission(this, it)
            }
            // all() is true for an empty list, so an empty permission array would go straight to
            // the delayed action.
            val allGranted = grants.all {
                it == PackageManager.PERMISSION_GRANTED
            }
            if (allGranted) {
                BaseConstant.mainHandler.postDelayed({ action() }, 1000)
            } else {
                requestPermissions(permission, REQUEST_CODE)
            }
        } else {
            BaseConstant.mainHandler.postDelayed({ action() }, 1000)

        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_CODE -> {
                // A denial or an empty result array on this request code falls through to the
                // retry dialog below.
                if (grantResults.all {
                            it == PackageManager.PERMISSION_GRANTED
                        }) {
                    toMain()
                    // Returning here skips the dialog, which would otherwise show on top of the
                    // navigation.
                    return
                }
            }
        }
        // Any other outcome asks the user again for the recording permission
        AlertDialog.Builder(this)
            .setMessage("为正常使用该应用请授予该应用录音权限")
            .setPositiveButton("确定") { _, _ ->
                askPermissions(permission) {
                    toMain()
                }
            }
            .setNegativeButton("取消") { _, _ ->
                finish()
            }
            .show()
    }

    private fun toMain() {
        if (isAgreement) {
            // If cls is null, no activity starts, but finish() below still closes this screen.
            ActivityEntrance.HomeActivity.cls?.let {
                startActivity(Intent(this, it))
            }
        } else {
            startActivity(Intent(this, AgreementActivity::class.java))
        }
        finish()
    }

    companion object {
        /**
         * Only this code is matched in onRequestPermissionsResult.
         */
        private const val REQUEST_CODE = 12123
    }
}
