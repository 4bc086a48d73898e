/*
 * Checks the history list against records inserted straight into the database. It covers the
 * newest-first order, playback from a row, remark edits, deleting one record and clearing all.
 * Each change must survive building a fresh home screen. Row lookups rely on historyRemarks having
 * laid the list out first.
 */
package com.ixravo.module_decibel

import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.app.TestScreens.clickText
import com.elmemex.app.TestScreens.dialog
import com.ixravo.module_decibel.custom.DecibelInfo
import com.ixravo.module_decibel.dao.DecibelDBManager
import com.ixravo.module_decibel.ui.activity.HomeActivity
import com.ixravo.module_decibel.ui.fragment.HistoryFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each record gets its own small file under filesDir, so its deletion can be checked on disk.
     * Its time of 1000·n ms makes record 2 the newer one.
     */
    private fun record(n: Int) = DecibelInfo(40f, 60f, 50f, File(app.filesDir, "rec$n").apply { writeText("x") }.path,
        "正常交谈的声音", "备注$n", 1000L * n, 2000)

    private fun row(home: FragmentActivity, position: Int) =
        home.page(HistoryFragment::class.java).findViewById<RecyclerView>(R.id.historyRecyclerView)
            .findViewHolderForAdapterPosition(position)!!.itemView

    private fun editRemark(home: FragmentActivity, position: Int, remark: String) {
        row(home, position).performClick()
        dialog()!!.clickText("修改备注")
        dialog()!!.findViewById<EditText>(R.id.editText).setText(remark)
        dialog()!!.clickText("确定")
    }

    @Test
    fun playEditDeleteAndClearStayAfterRestart() {
        val (first, second) = listOf(record(1), record(2))
        DecibelDBManager.instance.insert(first)
        DecibelDBManager.instance.insert(second)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The newer record is on top: record 2 at position 0, record 1 at position 1.
        assertEquals(listOf("备注2", "备注1"), historyRemarks(home))

        // Tapping the level view of row 0 starts playback with the whole of record 2 as the
        // decibel_info extra.
        row(home, 0).findViewById<android.view.View>(R.id.decibelView).performClick()
        assertEquals(second, shadowOf(app).nextStartedActivity.getSerializableExtra("decibel_info"))

        // An empty remark leaves the list unchanged.
        editRemark(home, 1, "")
        assertEquals(listOf("备注2", "备注1"), historyRemarks(home))
        editRemark(home, 1, "客厅")
        row(home, 0).performClick()
        // Deleting row 0 removes record 2 and its file, which leaves record 1 with its edited
        // remark.
        dialog()!!.clickText("删除记录")
        assertEquals(listOf("客厅"), historyRemarks(home))
        assertFalse(File(second.filePath).exists())

        // A new home screen reads from storage, so the edit and the deletion must already be
        // saved.
        val restarted = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals(listOf("客厅"), historyRemarks(restarted))
        restarted.findViewById<android.view.View>(R.id.cleanAll).performClick()
        // Clearing all also deletes the remaining file, and a third home screen finds the list
        // empty.
        dialog()!!.clickText("是")
        assertEquals(emptyList<String>(), historyRemarks(restarted))
        assertFalse(File(first.filePath).exists())
        assertEquals(emptyList<String>(), historyRemarks(Robolectric.buildActivity(HomeActivity::class.java).setup().get()))
    }
}
