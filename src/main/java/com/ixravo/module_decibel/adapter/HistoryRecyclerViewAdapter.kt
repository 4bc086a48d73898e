/*
 * Shows saved decibel measurements in a RecyclerView, with one extra trailing row that hosts
 * adView when it is set. Records live in a LinkedList copied from the constructor list. insert,
 * modification, removed and removedAll edit that list and send the matching notify call so adapter
 * positions stay in step. The row type is chosen by position: any index at or past the record
 * count becomes the ad row, and every other row inflates item_history and is filled in
 * onBindViewHolder. Taps on a row or on its decibelView go to the optional OnClickProcessing
 * listener.
 */
package com.ixravo.module_decibel.adapter

import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.ixravo.module_decibel.R
import com.ixravo.module_decibel.custom.DecibelInfo
import com.elmemex.base_library.baseclass.BaseViewHolder

import java.text.DateFormat
import java.text.NumberFormat
import java.util.LinkedList

class HistoryRecyclerViewAdapter(decibelInfo: List<DecibelInfo>) : RecyclerView.Adapter<BaseViewHolder>() {

    /**
     * Copied into a LinkedList so addFirst is cheap; later changes to the caller's list are not
     * seen here.
     */
    private val decibelInfoData = LinkedList(decibelInfo)
    /**
     * Always shows exactly one fraction digit in the default locale, so 52.34f shows as 52.3 and
     * 60f as 60.0 with a dot separator.
     */
    private val numberFormat = NumberFormat.getInstance().apply {
        maximumFractionDigits = 1
        minimumFractionDigits = 1
    }
    private val dateFormat = DateFormat.getInstance()

    /**
     * While this is null, taps do nothing.
     */
    var clickProcessing: OnClickProcessing? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when (viewType) {
            AD_VIEW_TYPE -> {
                val context = parent.context
                val frameLayout = FrameLayout(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }
                // A View can have only one parent, so the ad view's previous container is emptied
                // before addView attaches it here.
                adView?.apply {
                    (this.parent as? ViewGroup)?.removeAllViews()
                    // Converts 300dp to pixels for the screen density; at density 2.0 this gives
                    // 600px.
                    val width = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        300f,
                        context.resources.displayMetrics
                    ).toInt()
                    layoutParams = FrameLayout.LayoutParams(
                        width,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER_HORIZONTAL
                    )
                    frameLayout.addView(this)
                }
                BaseViewHolder(frameLayout)
            }
            else -> {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_history, parent, false)
                BaseViewHolder(itemView)
            }
        }

    }

    /**
     * Five records plus a set adView give six rows, and index 5 is the ad row.
     */
    override fun getItemCount() = decibelInfoData.size + if (adView == null) 0 else 1

    override fun getItemViewType(position: Int): Int {
        // The ad row always sits directly after the last record.
        return if (position >= decibelInfoData.size) {
            AD_VIEW_TYPE
        } else {
            super.getItemViewType(position)
        }
    }
/**
 * When this is non-null, getItemCount adds the trailing ad row. Each ad holder that is created
 * moves this view into a new FrameLayout.
 */
var adView:FrameLayout? = null
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // The ad row has no record to bind.
        if (position >= decibelInfoData.size) {
            return
        }
        val decibelInfo = decibelInfoData[position]
        holder.setText(R.id.currentDecibel, decibelInfo.remark)
        holder.setText(R.id.decibelDes, decibelInfo.des)
        holder.setText(R.id.realTimeDate, dateFormat.format(decibelInfo.dateTime))
        holder.setText(R.id.maxDecibelValue, numberFormat.format(decibelInfo.maxDecibel))
        holder.setText(R.id.minDecibelValue, numberFormat.format(decibelInfo.minDecibel))
        holder.setText(R.id.averageDecibelValue, numberFormat.format(decibelInfo.avgDecibel))
        // Treats duration as milliseconds and rounds to the nearest second with integer division:
        // 1499 gives 1999/1000 = 1s, and 1500 gives 2s.
        holder.setText(R.id.decibelCountTime, "${((decibelInfo.duration.plus(500)) / 1000)}s")
        // Listeners are set again on every bind, so a recycled holder reports the record now at
        // its position.
        holder.getView<View>(R.id.decibelView).setOnClickListener {
            clickProcessing?.onPlay(decibelInfo)
        }
        holder.itemView.setOnClickListener {
            clickProcessing?.onModification(decibelInfo)
        }
    }

    /**
     * 插入数据到第一个位置
     */
    fun insert(decibelInfo: DecibelInfo) {
        // The new record takes position 0, and every existing row, the ad row included, moves down
        // one.
        decibelInfoData.addFirst(decibelInfo)
        notifyItemInserted(0)
    }

    /**
     * 修改数据
     */
    fun modification(decibelInfo: DecibelInfo) {
        // dateTime serves as the record key; the first record with the same dateTime is replaced,
        // and nothing happens when none matches.
        decibelInfoData.firstOrNull {
            it.dateTime == decibelInfo.dateTime
        }?.let {
            // indexOf finds the slot firstOrNull matched, because any equal record earlier in the
            // list would share its dateTime.
            val position = decibelInfoData.indexOf(it)
            decibelInfoData[position] = decibelInfo
            notifyItemChanged(position)
        }
    }

    /**
     * 删除数据
     */
    fun removed(decibelInfo: DecibelInfo) {
        decibelInfoData.firstOrNull {
            it.dateTime == decibelInfo.dateTime
        }?.let {
            val position = decibelInfoData.indexOf(it)
            decibelInfoData.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * 清空数据
     */
    fun removedAll() {
        decibelInfoData.clear()
        // The ad row stays after clearing if adView is set.
        notifyDataSetChanged()
    }

    companion object {
        /**
         * -1 keeps the ad type apart from the default type 0 that records get.
         */
        private const val AD_VIEW_TYPE: Int = -1
    }

    interface OnClickProcessing {
        fun onPlay(decibelInfo: DecibelInfo)
        fun onModification(decibelInfo: DecibelInfo)
    }
}
