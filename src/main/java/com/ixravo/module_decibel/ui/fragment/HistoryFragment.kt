/*
 * Shows the saved decibel records newest first, keeps that list in step with the database, and
 * hosts a banner ad. initView builds the adapter from a reversed view of the database list,
 * registers this fragment as a change listener and creates the ad controller. initListener then
 * wires the clear-all, play, edit-remark and delete actions, so it needs initView to have set
 * historyAdapter first. Database inserts and deletes reach the list through the listener
 * callbacks. Remark edits update the adapter directly instead.
 */
package com.ixravo.module_decibel.ui.fragment

import android.app.AlertDialog
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixravo.module_decibel.R
import com.ixravo.module_decibel.adapter.HistoryRecyclerViewAdapter
import com.ixravo.module_decibel.custom.DecibelInfo
import com.ixravo.module_decibel.dao.DecibelDBManager
import com.ixravo.module_decibel.ui.activity.PlayRecordingActivity
import com.elmemex.ad.manager.AdController
import com.elmemex.base_library.baseclass.BaseFragment
import com.google.android.material.bottomsheet.BottomSheetDialog

class HistoryFragment : BaseFragment(), DecibelDBManager.DecibelDBChangeListener {

    /**
     * Shared database singleton. Its listener list holds this fragment from initView until
     * onDestroy.
     */
    private val dbManager = DecibelDBManager.instance
    /**
     * Assigned only when getAllDecibel returns a non-null list. Any read before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var historyAdapter: HistoryRecyclerViewAdapter
    override fun getLayoutId(): Int {
        return R.layout.fragment_history
    }

    private var adController: AdController? = null

    /**
     * If getAllDecibel returns null, this whole block is skipped: no adapter, no listener and no
     * ad. initListener would then fail on historyAdapter.
     */
    override fun initView() {
        // 倒序
        dbManager.getAllDecibel()?.asReversed()?.let { list ->
            historyAdapter = HistoryRecyclerViewAdapter(list)
            requireView().findViewById<RecyclerView>(R.id.historyRecyclerView).adapter =
                historyAdapter
            requireView().findViewById<RecyclerView>(R.id.historyRecyclerView).layoutManager =
                LinearLayoutManager(context)
            // Registered only after the adapter exists, so callbacks never reach an uninitialized
            // adapter.
            dbManager.addDecibelDBChangeListener(this)
            // 横幅广告
            activity?.let { av ->
                val builder = AdController.Builder(av, "test_record_page")
                context?.let { ctx ->
                    adController = builder
                        .setContainer(FrameLayout(ctx).also {
                            // The FrameLayout given to the controller as its container is also
                            // handed to the adapter as adView.
                            historyAdapter.adView = it
                        })
                        .setBannerContainer(requireView().findViewById(R.id.bannerAd))
                        .create()
                    adController?.show()
                }
            }
        }
    }

    override fun initListener() {
        // Confirming only calls deleteAll. The list is emptied later, when the database calls
        // onDeleteAll.
        requireView().findViewById<ImageView>(R.id.cleanAll).setOnClickListener {
            AlertDialog.Builder(context).setMessage("是否要全部清空？")
                .setPositiveButton("是") { _, _ ->
                    dbManager.deleteAll()
                }.setNegativeButton("否") { _, _ ->

                }.show()
        }
        historyAdapter.clickProcessing = object : HistoryRecyclerViewAdapter.OnClickProcessing {
            override fun onPlay(decibelInfo: DecibelInfo) {
                context?.let {
                    startActivity(Intent(it, PlayRecordingActivity::class.java).apply {
                        putExtra(PlayRecordingActivity.DECIBEL_INFO, decibelInfo)
                    })
                }
            }

            override fun onModification(decibelInfo: DecibelInfo) {
                val view = LayoutInflater.from(context).inflate(R.layout.dialog_modification_decibel, null)
                context?.let { ctx ->
                    val dialog = BottomSheetDialog(ctx).also {
                        it.setContentView(view)
                        it.show()
                    }
                    view.findViewById<View>(R.id.modificationRemarks).setOnClickListener {
                        // 修改备注
                        val remarkView =
                            LayoutInflater.from(context)
                                .inflate(R.layout.dialog_modification_remark, null)
                        val modificationDialog =
                            AlertDialog.Builder(context)
                                .setView(
                                    remarkView
                                )
                                .show()
                        remarkView.findViewById<View>(R.id.confirm).setOnClickListener {
                            val remarks =
                                remarkView.findViewById<EditText>(R.id.editText).text?.toString()
                            // Empty or null input leaves the remark unchanged, but the dialog is
                            // still dismissed.
                            if (!remarks.isNullOrEmpty()) {
                                // The adapter gets a copy carrying the new remark. The database is
                                // updated separately, because onChange does nothing.
                                historyAdapter.modification(decibelInfo.copy(remark = remarks))
                                dbManager.modificationRemarks(remarks, decibelInfo)
                            }
                            modificationDialog.dismiss()
                        }
                        // The bottom sheet closes as soon as the remark dialog opens, so only one
                        // dialog is visible.
                        dialog.dismiss()
                    }
                    view.findViewById<View>(R.id.deleteRecord).setOnClickListener {
                        // 删除记录
                        dbManager.delete(decibelInfo)
                        dialog.dismiss()
                    }
                    view.findViewById<View>(R.id.cancel).setOnClickListener {
                        dialog.dismiss()
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Unregistering stops later database changes from reaching this fragment's adapter after
        // destruction.
        dbManager.removeDecibelDBChangeListener(this)
        adController?.destroy()
        super.onDestroy()
    }

    override fun onInsert(decibelInfo: DecibelInfo) {
        historyAdapter.insert(decibelInfo)
    }

    override fun onDelete(decibelInfo: DecibelInfo) {
        historyAdapter.removed(decibelInfo)
    }

    /**
     * Left empty because remark changes are already applied to the adapter in onModification.
     */
    override fun onChange(decibelInfo: DecibelInfo) {
    }

    /**
     * Fired after the clear-all confirmation, which empties the whole adapter.
     */
    override fun onDeleteAll() {
        historyAdapter.removedAll()
    }
}
