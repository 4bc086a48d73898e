package com.elmemex.ad.net

/**
 * One ad slot: whether it is on, and the networks ("gdt_toutiao") with their weights ("30_70").
 */
class StatusBean(
    val status: Boolean,
    val ad_origin: String,
    val ad_percent: String
)
