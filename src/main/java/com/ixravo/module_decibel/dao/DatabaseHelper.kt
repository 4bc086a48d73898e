/*
 * Thin SQLiteOpenHelper that only opens or creates the named database file; onCreate and onUpgrade
 * do nothing, so callers must create their own tables, as DecibelDBManager does.
 */
package com.ixravo.module_decibel.dao

import android.content.Context
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DatabaseHelper : SQLiteOpenHelper {
    constructor(context: Context, name: String, factory: SQLiteDatabase.CursorFactory? = null, version: Int, errorHandler: DatabaseErrorHandler? = null) : super(context, name, factory, version, errorHandler)

    override fun onCreate(db: SQLiteDatabase?) {
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }
}
