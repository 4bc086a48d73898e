/*
 * The outcome of a reward video: finished, or unable to show.
 */
package com.elmemex.ad.manager

interface IRewardVideoCallback {
    fun onComplete()
    fun onError()
}
