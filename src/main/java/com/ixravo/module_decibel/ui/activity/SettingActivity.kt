/*
 * Builds the settings screen: fixed entries for about, feedback and the two agreements, a button
 * that grants ad-free time for watching a reward video, and extra entries loaded from a server
 * config. Config entries are fetched on an IO thread and inflated on the main thread. APK entries
 * follow a small download state machine whose state lives in the companion object. Downloads run
 * on a plain thread that writes into the external cache and then posts to the main handler to open
 * the package installer through a FileProvider URI. The ad-free window is kept in SPUtil as a view
 * count and a start timestamp, which the reward callback writes and refreshHaveNoAdTime reads
 * back.
 */
package com.ixravo.module_decibel.ui.activity

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.alibaba.sdk.android.feedback.impl.FeedbackAPI
import com.ixravo.module_decibel.R
import com.elmemex.ad.adcontrol.getPageControlData
import com.elmemex.ad.manager.AdController
import com.elmemex.ad.manager.PlayVideoHelp
import com.elmemex.base_library.baseclass.BaseActivity
import com.elmemex.base_library.retrofit.HttpUtils
import com.elmemex.base_library.ui.AboutActivity
import com.elmemex.base_library.ui.AgreementContentActivity
import com.elmemex.base_library.utils.BaseConstant
import com.elmemex.base_library.utils.SPUtil
import com.elmemex.base_library.utils.toast
import com.sr.cejuyiczclds.setting.SettingLinkConfig
import com.sr.cejuyiczclds.setting.SettingLinkService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_setting_decibel.*
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

class SettingActivity : BaseActivity() {
    companion object {
        /**
         * Companion state belongs to the class, not to one screen, so the downloaded file and its
         * state outlive this activity instance. The download thread and the main thread both write
         * these fields.
         */
        private var file: File? = null
        var fileState = FileState.notDownloaded
    }


    /**
     * Built and shown in initView; the page key "setting_page" matches the one used for playVideo.
     */
    private var adController: AdController? = null
    private var linkRequest: Disposable? = null
    override fun getLayoutId() = R.layout.activity_setting_decibel
    /**
     * Null when no page control data exists for "setting_page"; then the no-ad button stays hidden
     * and its click does nothing.
     */
    private val playVideo by lazy {
        getPageControlData("setting_page")?.let {
            PlayVideoHelp.getPlayVideoInstance(it)
        }
    }

    /**
     * Target folder for downloaded APKs, created on demand by startDownload.
     */
    private val dir by lazy {
        File(BaseConstant.application.externalCacheDir, "apk")
    }

    override fun initView() {
        setContentText(R.string.setting)
        setSettingLinkItem()
        adController = AdController.Builder(this, "setting_page")
            .setBannerContainer(bannerAd)
            .setContainer(frameLayoutAd)
            .create()
        adController?.show()
    }

    override fun initListener() {
        aboutUs.setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }
        feedback.setOnClickListener {
            FeedbackAPI.openFeedbackActivity()
        }
        yinsizhengche.setOnClickListener {

            val intent = Intent(this, AgreementContentActivity::class.java)
            intent.putExtra(AgreementContentActivity.FLAG, AgreementContentActivity.PRIVACY)
            startActivity(intent)
        }
        xieyi.setOnClickListener {
            val intent = Intent(this, AgreementContentActivity::class.java)
            intent.putExtra(AgreementContentActivity.FLAG, AgreementContentActivity.SERVICE)
            startActivity(intent)
        }
        // The reward-video button is shown only when the page's video config reports an enabled
        // status.
        if (playVideo?.status == true) {
            noAd.visibility = View.VISIBLE
        } else {
            noAd.visibility = View.GONE
        }

        noAd.setOnClickListener {
            playVideo?.playAdVideo(this, object : PlayVideoHelp.PlayCallback {
                override fun onComplete() {
                    // The count is raised before the check. If the stored start time is older than
                    // the window for that count, the window has lapsed: the count restarts at 1
                    // and the timestamp is renewed. Otherwise the count grows and the start time
                    // is kept, so the window lengthens. For example, with 2 stored views and the
                    // window still open, 3 is saved and the toast shows the tip for 3.
                    val seeCount = SPUtil.getInstance().getInt("see_video_count_key", 0) + 1
                    if (System.currentTimeMillis() - SPUtil.getInstance()
                            .getLong("see_video_time_key", 0) > AdController.getNoAdTime(seeCount)
                    ) {
                        SPUtil.getInstance().putInt("see_video_count_key", 1)
                        SPUtil.getInstance().putLong("see_video_time_key", System.currentTimeMillis())
                        toast("恭喜获得免广告时长 ${AdController.getNoAdTimeTip(1)}")
                    } else {
                        SPUtil.getInstance().putInt("see_video_count_key", seeCount)
                        toast("恭喜获得免广告时长 ${AdController.getNoAdTimeTip(seeCount)}")
                    }
                    // Hides current ads at once, then updates the remaining-time label from the
                    // values just saved.
                    AdController.hideAd()
                    refreshHaveNoAdTime()
                }

                override fun onError() {

                }

            })
        }
    }

    /**
     * Remaining time is start timestamp + getNoAdTime(count) − now. With 5,400,000 ms left, and
     * HOUR taken as one hour in milliseconds, this gives 1 hour and (1,800,000 / 60,000) = 30
     * minutes. When nothing is left, the label is not changed.
     */
    internal fun refreshHaveNoAdTime() {
        val seeCount = SPUtil.getInstance().getInt("see_video_count_key", 0)
        val haveNoAdTime =
            SPUtil.getInstance().getLong("see_video_time_key", 0) + AdController.getNoAdTime(
                seeCount
            ) - System.currentTimeMillis()
        if (haveNoAdTime > 0) {
            val hours = haveNoAdTime / AdController.HOUR
            val min = haveNoAdTime % AdController.HOUR / (60 * 1000)
            noAdTime?.text = getString(R.string.haveNoAdTime, hours.toInt(), min.toInt())
        }
    }

    private fun setSettingLinkItem() {
        // The request sends the package name, the channel and the installed version name, so the
        // server can tailor the list.
        linkRequest = HttpUtils.setServiceForIxravoConfig(SettingLinkService::class.java).getSettingConfig(
            packageName,
            BaseConstant.channel,
            packageManager.getPackageInfo(packageName, 0).versionName
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    val dataList = it.data
                    // A null or empty list adds no rows; request errors are only printed.
                    if (dataList.isNullOrEmpty()) {
                        return@subscribe
                    }
                    for (item in dataList) {
                        // Only entries with status true get a row, added in server order.
                        if (item.status) {
                            val view = LayoutInflater.from(this)
                                .inflate(R.layout.item_setting, settingRootView, false)
                            view.findViewById<TextView>(R.id.otherItemDescribe).text = item.name
                            view.findViewById<View>(R.id.otherItem).setOnClickListener {
                                when (item.linkType) {
                                    SettingLinkConfig.LinkType.miniprogram -> item.openMiniProgram()
                                    SettingLinkConfig.LinkType.BMW -> item.openBmw(this)
                                    SettingLinkConfig.LinkType.APK -> {
                                        // For APK links the shared fileState decides the action:
                                        // offer a download, report that one is running, or open
                                        // the saved file.
                                        when (fileState) {
                                            FileState.notDownloaded -> {
                                                showDownloadDialog(item)
                                            }
                                            FileState.downloading -> {
                                                Toast.makeText(this, "正在下载...", Toast.LENGTH_SHORT)
                                                    .show()
                                            }
                                            FileState.downloadComplete -> {
                                                if (file == null) {
                                                    showDownloadDialog(item)
                                                } else {
                                                    // If opening the installer throws, for example when
                                                    // the file cannot be mapped to a FileProvider URI,
                                                    // the user is offered a fresh download.
                                                    try {
                                                        toAppOpenApkFile(file!!)
                                                    } catch (e: Exception) {
                                                        showDownloadDialog(item)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    else -> {

                                    }
                                }
                            }
                            // Rows are appended after the static entries already in
                            // settingRootView.
                            settingRootView.addView(view)
                        }
                    }
                },
                { it.printStackTrace() })
    }

    override fun onDestroy() {
        // Disposing stops the config callback from inflating rows into a destroyed activity.
        linkRequest?.dispose()
        super.onDestroy()
    }

    internal fun showDownloadDialog(settingItem: SettingLinkConfig.SettingItem) {
        // The state is reset before the dialog is shown, so cancelling leaves it at notDownloaded
        // and a later tap asks again.
        fileState = FileState.notDownloaded
        AlertDialog.Builder(this)
            .setMessage("是否下载" + settingItem.name + "?")
            .setNegativeButton(R.string.no) { _, _ -> }
            .setPositiveButton(R.string.yes) { _, _ ->
                fileState = FileState.downloading
                startDownload(settingItem)
            }.show()
    }

    private fun startDownload(settingItem: SettingLinkConfig.SettingItem) {

        Toast.makeText(this, "下载中...", Toast.LENGTH_SHORT).show()
        Thread {
            // The safe cast gives null for non-HTTP connections, and a null connection ends in the
            // failure toast below.
            val conn = URL(settingItem.url).openConnection() as? HttpURLConnection
            conn?.apply {
                readTimeout = 5 * 1000
                connectTimeout = 5 * 1000
                setRequestProperty("Charset", "UTF-8")
                requestMethod = "GET"
            }
            // Reading the code connects; a network failure takes the "下载失败" branch below.
            val responseCode = try {
                conn?.responseCode
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
            // Any response other than 200, including a null code from an IO error, counts as a
            // failure.
            if (responseCode == 200 && conn != null) {
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                // The file name is the text after the last "/" in the URL; "a/b/app.apk" gives
                // "app.apk". Any query string stays in the name.
                val pathParts = settingItem.url.split("/")
                val fileName = when {
                    pathParts.isNullOrEmpty() -> {
                        "ixravo.apk"
                    }
                    else -> {
                        pathParts.last()
                    }
                }
                var os: OutputStream? = null
                var inStream: InputStream? = null
                try {
                    // The shared file is set before the bytes are written, so it can name a
                    // partial file if the write fails.
                    file = File(dir, fileName)
                    os = file?.let { FileOutputStream(it) }
                    inStream = conn.inputStream
                    // The whole body is read into memory and then written in one call.
                    os?.write(inStream.readBytes())
                    // The installer must be started on the main thread. fileState becomes
                    // downloadComplete only after that attempt, and a failed attempt re-opens the
                    // download dialog.
                    BaseConstant.mainHandler.post {
                        file?.apply {
                            try {
                                toAppOpenApkFile(this)
                            } catch (e: Exception) {
                                showDownloadDialog(settingItem)
                            }
                        }
                        fileState = FileState.downloadComplete

                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // A failed write resets the state so the next tap offers the download again.
                    fileState = FileState.notDownloaded
                    BaseConstant.mainHandler.post {
                        Toast.makeText(this, "下载失败", Toast.LENGTH_SHORT).show()
                    }
                } finally {
                    // Both streams are closed on every path, whether or not the copy succeeded.
                    inStream?.close()
                    os?.close()
                }

            } else {
                fileState = FileState.notDownloaded
                BaseConstant.mainHandler.post { Toast.makeText(this, "下载失败", Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }

    /**
     * Builds an ACTION_VIEW intent for the APK MIME type with a content URI from the
     * "<package>.fileprovider" authority and a read grant for the receiving app. Exceptions from
     * getUriForFile or startActivity reach the callers, which fall back to showDownloadDialog.
     */
    internal fun toAppOpenApkFile(file: File) {
        //通过Intent安装APK文件

        val intent = Intent(Intent.ACTION_VIEW)

        val contentUri = FileProvider.getUriForFile(
            this,
            "$packageName.fileprovider", file
        )
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(
            contentUri,
            "application/vnd.android.package-archive"
        )
        startActivity(intent)
    }

    /**
     * Moves from notDownloaded to downloading on confirm, to downloadComplete after an install
     * attempt, and back to notDownloaded on any failure or new dialog.
     */
    enum class FileState {
        notDownloaded, downloading, downloadComplete
    }
}
