/*
 * Reads and writes the private preferences file "base_sp" through one lazily created SPUtil. Reads
 * return the given default, or null for strings, when a key is absent. Writes use apply.
 */
package com.elmemex.base_library.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's one preferences file.
 */
class SPUtil private constructor() {
    /**
     * Fetched on each access from BaseConstant.application, so that must be set before any call.
     * Android returns the same cached SharedPreferences each time.
     */
    private val sp: SharedPreferences
        get() = BaseConstant.application.getSharedPreferences("base_sp", Context.MODE_PRIVATE)

    fun getString(key: String): String? = sp.getString(key, null)

    /**
     * apply changes memory at once and writes to disk in the background.
     */
    fun putString(key: String, value: String?) = sp.edit().putString(key, value).apply()

    fun getBoolean(key: String, default: Boolean = false) = sp.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()

    fun getInt(key: String, default: Int) = sp.getInt(key, default)

    fun putInt(key: String, value: Int) = sp.edit().putInt(key, value).apply()

    fun getLong(key: String, default: Long) = sp.getLong(key, default)

    fun putLong(key: String, value: Long) = sp.edit().putLong(key, value).apply()

    companion object {
        private val spUtil by lazy { SPUtil() }

        fun getInstance() = spUtil
    }
}
