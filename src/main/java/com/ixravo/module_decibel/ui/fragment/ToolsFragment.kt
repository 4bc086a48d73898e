/*
 * Presents a panel of tool tiles plus an ad area. Each tile either opens a tool activity or
 * toggles the flashlight. initView builds an ad controller over two FrameLayouts, and onResume
 * shows it once. initListener wires the tiles, and most launches go through askPermission, which
 * starts the activity only after the runtime permissions are granted. Both setup methods call
 * requireView, which throws if the fragment's view does not exist yet. onDestroy releases the ad
 * controller and the shared flashlight singleton.
 */
package com.ixravo.module_decibel.ui.fragment

import android.Manifest
import android.content.Intent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.ixravo.module_decibel.R
import com.ixravo.module_decibel.ui.activity.SettingActivity
import com.elmemex.ad.manager.AdController
import com.elmemex.base_library.baseclass.BaseFragment
import com.elmemex.base_library.utils.toast
import com.sr.cejuyiczclds.activity.CompassActivity
import com.sr.cejuyiczclds.activity.CycleRulerActivity
import com.sr.cejuyiczclds.activity.DistanceActivity
import com.sr.cejuyiczclds.activity.HandleActivity
import com.sr.cejuyiczclds.activity.HorizontalActivity
import com.sr.cejuyiczclds.activity.MagnifierActivity
import com.sr.cejuyiczclds.activity.MirrorActivity
import com.sr.cejuyiczclds.activity.RulerActivity2
import com.sr.cejuyiczclds.activity.SoundActivity
import com.sr.cejuyiczclds.flashlight_controller.FlashLightManager
import com.yanzhenjie.permission.AndPermission

class ToolsFragment : BaseFragment() {

    /**
     * Nullable because it is assigned only when the fragment has an activity; every later use is
     * null-safe, so with no activity no ad is shown or destroyed.
     */
    private var adController: AdController? = null
    /**
     * Per-instance flag that limits showing the ad to the first onResume; coming back from a tool
     * activity resumes the fragment again but does not show it a second time.
     */
    private var isFirst: Boolean = true

    override fun getLayoutId(): Int = R.layout.fragment_home_cjy

    override fun initView() {
        activity?.let {
            // The two containers are looked up in the inflated view, so the layout must contain
            // both the bannerAd and frameLayoutAd ids.
            adController = AdController.Builder(it, "home_page")
                .setBannerContainer(requireView().findViewById<FrameLayout>(R.id.bannerAd))
                .setContainer(requireView().findViewById<FrameLayout>(R.id.frameLayoutAd))
                .create()
        }
    }

    override fun onResume() {
        super.onResume()
        if (isFirst) {
            adController?.show()
            isFirst = false
        }
    }

    override fun initListener() {
        //设置
        requireView().findViewById<ImageView>(R.id.setting).setOnClickListener {
            startActivity(
                Intent(
                    context,
                    SettingActivity::class.java
                )
            )
        }
        //标尺
        requireView().findViewById<LinearLayout>(R.id.ruler).setOnClickListener {
            startActivity(
                Intent(
                    context,
                    RulerActivity2::class.java
                )
            )
        }
        //指南针
        requireView().findViewById<LinearLayout>(R.id.compass).setOnClickListener {
            // The compass tile asks for both fine and coarse location; the activity starts only
            // from the granted callback, so a denial leaves the user on this screen with a toast.
            askPermission(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            ) {
                startActivity(
                    Intent(
                        context,
                        CompassActivity::class.java
                    )
                )
            }
        }
        //分贝仪
        requireView().findViewById<LinearLayout>(R.id.decibelMeter).setOnClickListener {
            askPermission(arrayOf(Manifest.permission.RECORD_AUDIO)) {
                startActivity(
                    Intent(
                        context,
                        SoundActivity::class.java
                    )
                )
            }
        }
        //测距
        requireView().findViewById<RelativeLayout>(R.id.measuring).setOnClickListener {
            // The measuring, protractor, gesture, mirror and magnifier tiles all follow this same
            // pattern, asking only for CAMERA before starting their activities.
            askPermission(arrayOf(Manifest.permission.CAMERA)) {
                startActivity(
                    Intent(
                        context,
                        DistanceActivity::class.java
                    )
                )
            }
        }
        //量角器
        requireView().findViewById<RelativeLayout>(R.id.protractor).setOnClickListener {
            askPermission(arrayOf(Manifest.permission.CAMERA)) {
                startActivity(
                    Intent(
                        context,
                        CycleRulerActivity::class.java
                    )
                )
            }
        }
        //水平仪
        requireView().findViewById<RelativeLayout>(R.id.gradienter).setOnClickListener {
            // The level tile, like the settings and ruler tiles, starts its activity directly with
            // no permission request.
            startActivity(
                Intent(
                    context,
                    HorizontalActivity::class.java
                )
            )
        }
        //手势
        requireView().findViewById<RelativeLayout>(R.id.illustration).setOnClickListener {
            askPermission(arrayOf(Manifest.permission.CAMERA)) {
                startActivity(
                    Intent(
                        context,
                        HandleActivity::class.java
                    )
                )
            }
        }
        //闪光灯
        FlashLightManager.getInstance().init(context)
        // The singleton was given the context just above, before this listener exists. Each click
        // passes the inverse of the current state, so a state of false calls startFlashLight(true)
        // and a state of true turns the light off.
        requireView().findViewById<RelativeLayout>(R.id.flashlight).setOnClickListener {
            FlashLightManager.getInstance()
                .startFlashLight(!FlashLightManager.getInstance().flashLightState)
        }
        //镜子
        requireView().findViewById<RelativeLayout>(R.id.mirror).setOnClickListener {
            askPermission(arrayOf(Manifest.permission.CAMERA)) {
                startActivity(
                    Intent(
                        context,
                        MirrorActivity::class.java
                    )
                )
            }
        }
        //放大镜
        requireView().findViewById<RelativeLayout>(R.id.magnifier).setOnClickListener {
            askPermission(arrayOf(Manifest.permission.CAMERA)) {
                startActivity(
                    Intent(
                        context,
                        MagnifierActivity::class.java
                    )
                )
            }
        }
    }

    /**
     * 权限申请
     * @param permission 申请的权限
     * @param method 回调函数
     */
    fun askPermission(permission: Array<String>, method: () -> Unit) {
        // The request completes asynchronously. The method is invoked only from onGranted. On
        // denial the toast is shown and the method is never called, so callers need no failure
        // handling of their own.
        AndPermission.with(this)
            .runtime()
            .permission(permission)
            .onGranted {
                method.invoke()
            }
            .onDenied {
                toast("缺少权限，无法正常使用")
            }
            .start()
    }

    override fun onDestroy() {
        // The ad controller is released before the base class teardown. The flashlight is killed
        // afterwards, so the light does not stay on once this fragment is destroyed.
        adController?.destroy()
        super.onDestroy()
        FlashLightManager.getInstance().killFlashLight()
    }
}
