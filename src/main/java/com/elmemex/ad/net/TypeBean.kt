package com.elmemex.ad.net

/**
 * A page's ad control data: one entry per ad slot, absent when the page has no such slot.
 */
class TypeBean(
    val incentive_video: StatusBean?,
    val banner_ad: StatusBean?,
    val native_ad: StatusBean?
)
