/*
 * Singleton store for decibel records in one SQLite table keyed by dateTime. Each change is
 * followed by synchronous calls to every registered listener, in the order added. Delete and
 * deleteAll also remove the file at each record's filePath. Building the lazy instance opens the
 * database, creates the table if absent and counts existing rows into itemCount. After that,
 * insert, delete and deleteAll adjust the count by hand instead of querying it again.
 */
package com.ixravo.module_decibel.dao

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.ixravo.module_decibel.custom.DecibelInfo
import com.elmemex.base_library.utils.BaseConstant
import com.elmemex.base_library.utils.eLog
import java.io.File

class DecibelDBManager {
    private constructor()

    /**
     * Seeded by createTable from a full scan; modificationRemarks leaves it unchanged.
     */
    var itemCount = 0
        private set

    /**
     * Version 1 with the helper's empty onUpgrade means raising the version would leave the table
     * as it is.
     */
    private val databaseHelper: DatabaseHelper =
        DatabaseHelper(BaseConstant.application, databaseName, null, 1)
    /**
     * Both handles open eagerly here, before the init block runs, so createTable can use them.
     */
    private val readDb: SQLiteDatabase? = databaseHelper.readableDatabase
    private val writDb: SQLiteDatabase? = databaseHelper.writableDatabase
    private val decibelDBChangeListener = ArrayList<DecibelDBChangeListener>()

    init {

        createTable()
    }

    private fun createTable() {
        // dateTime is the primary key, so inserting a second record with the same dateTime fails
        // with a constraint error.
        val sql = "CREATE TABLE IF NOT EXISTS $tabName(" +
                "dateTime DATETIME PRIMARY KEY," +
                "minDecibel FLOAT," +
                "maxDecibel FLOAT," +
                "avgDecibel FLOAT," +
                "filePath TEXT," +
                "des TEXT," +
                "remark TEXT," +
                "duration INT)"

        writDb?.execSQL(sql)

        // Walks every row once to count it; with 3 stored records itemCount becomes 3. use closes
        // the cursor afterwards.
        queryAll()?.use {
            while (it.moveToNext()) {
                itemCount++
            }
        }
    }

    fun insert(decibelInfo: DecibelInfo) {
        // Positional VALUES must follow the CREATE TABLE column order: dateTime, min, max, avg,
        // filePath, des, remark, duration.
        val sql = "INSERT INTO $tabName VALUES(?,?,?,?,?,?,?,?)"

        // If execSQL throws, for example on a duplicate dateTime, the listeners and itemCount
        // below are not reached.
        writDb?.execSQL(
            sql,
            arrayOf<Any?>(
                decibelInfo.dateTime,
                decibelInfo.minDecibel,
                decibelInfo.maxDecibel,
                decibelInfo.avgDecibel,
                decibelInfo.filePath,
                decibelInfo.des,
                decibelInfo.remark,
                decibelInfo.duration
            )
        )

        decibelDBChangeListener.forEach {
            it.onInsert(decibelInfo)
        }

        itemCount++
    }

    private fun queryAll(): Cursor? {
        val sql = "SELECT * FROM $tabName"
        return readDb?.rawQuery(sql, null)
    }

    fun delete(decibelInfo: DecibelInfo) {
        // dateTime is written straight into the SQL as a number, while remark and insert values
        // are bound. The file removal, listener calls and decrement below run whether or not a row
        // matched.
        val sql = "DELETE FROM $tabName WHERE ${decibelInfo.dateTime}==dateTime"
        writDb?.execSQL(sql)

        val file = File(decibelInfo.filePath)
        if (file.exists()) {
            file.delete()
        }

        decibelDBChangeListener.forEach {
            it.onDelete(decibelInfo)
        }

        itemCount--
    }

    fun deleteAll() {

        // Files are removed first because their paths come from the rows being deleted.
        getAllDecibel()?.forEach {
            val file = File(it.filePath)
            if (file.exists()) {
                file.delete()
            }
        }

        val sql = "DELETE FROM $tabName"
        writDb?.execSQL(sql)

        decibelDBChangeListener.forEach {
            it.onDeleteAll()
        }

        itemCount = 0
    }

    fun modificationRemarks(remarks: String, decibelInfo: DecibelInfo) {
        val sql = "UPDATE $tabName SET remark=? WHERE ${decibelInfo.dateTime}==dateTime"
        // Listeners receive the passed-in object, whose remark field is not updated here.
        writDb?.execSQL(sql, arrayOf<Any?>(remarks))
        decibelDBChangeListener.forEach {
            it.onChange(decibelInfo)
        }

    }

    /**
     * Returns an empty list for an empty table. On an exception it logs and returns the rows read
     * so far; the cursor is closed in every case.
     */
    fun getAllDecibel(): MutableList<DecibelInfo>? {
        val queryAll = queryAll()
        val list = mutableListOf<DecibelInfo>()
        try {
            while (queryAll?.moveToNext() == true) {
                list.add(getDecibelInfo(queryAll))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            eLog(e.message ?: "数据库")
        } finally {
            queryAll?.close()
        }

        return list
    }

    /**
     * Columns are looked up by name, so column order does not matter here. A NULL text column
     * makes the non-null String assignment throw, and getAllDecibel catches it.
     */
    private fun getDecibelInfo(cursor: Cursor): DecibelInfo {
        val minDecibel: Float = cursor.getFloat(cursor.getColumnIndex("minDecibel"))
        val maxDecibel: Float = cursor.getFloat(cursor.getColumnIndex("maxDecibel"))
        val avgDecibel: Float = cursor.getFloat(cursor.getColumnIndex("avgDecibel"))

        val filePath: String = cursor.getString(cursor.getColumnIndex("filePath"))
        val des: String = cursor.getString(cursor.getColumnIndex("des"))
        val remark: String = cursor.getString(cursor.getColumnIndex("remark"))
        val dateTime: Long = cursor.getLong(cursor.getColumnIndex("dateTime"))
        val duration: Int = cursor.getInt(cursor.getColumnIndex("duration"))

        return DecibelInfo(
            minDecibel, maxDecibel, avgDecibel,
            filePath, des, remark,
            dateTime, duration
        )
    }


    /**
     * ArrayList allows duplicates, so a listener added twice is notified twice; remove drops only
     * one occurrence.
     */
    fun addDecibelDBChangeListener(listener: DecibelDBChangeListener) {
        decibelDBChangeListener.add(listener)
    }

    fun removeDecibelDBChangeListener(listener: DecibelDBChangeListener) {
        decibelDBChangeListener.remove(listener)
    }

    interface DecibelDBChangeListener {
        fun onInsert(decibelInfo: DecibelInfo)
        fun onDelete(decibelInfo: DecibelInfo)
        fun onDeleteAll()
        fun onChange(decibelInfo: DecibelInfo)
    }


    companion object {
        private const val databaseName = "decibel_db"
        private const val tabName = "decibel_info"


        /**
         * by lazy is synchronized by default, so only one instance is built, on first access.
         * BaseConstant.application must be set before then.
         */
        val instance: DecibelDBManager by lazy {
            DecibelDBManager()
        }

    }


}
