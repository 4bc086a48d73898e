/*
 * Parses JSON into a given class with one shared Gson.
 */
package com.elmemex.ad.net

import com.google.gson.Gson

object GsonUtils {
    private val gson = Gson()

    fun <T> parseObject(json: String?, cls: Class<T>): T? = gson.fromJson(json, cls)
}
