package com.sr.cejuyiczclds.custom

/**
 * The decibel meter's latest shown level.
 */
object Decibel {
    @Volatile
    var dbCount = 0.0
}
