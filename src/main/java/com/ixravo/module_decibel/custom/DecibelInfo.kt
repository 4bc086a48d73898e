/*
 * Holds one saved measurement; the adapter formats dateTime as a date, uses it as a record key,
 * and reads duration as milliseconds.
 */
package com.ixravo.module_decibel.custom

import java.io.Serializable

data class DecibelInfo(
    val minDecibel: Float,
    val maxDecibel: Float,
    val avgDecibel: Float,
    val filePath: String,
    val des: String,
    val remark: String,
    val dateTime: Long,
    val duration: Int) : Serializable
