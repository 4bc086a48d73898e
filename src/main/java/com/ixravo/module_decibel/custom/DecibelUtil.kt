/*
 * Maps a decibel level to a short description of a comparable everyday sound, or to null for
 * negative input.
 */
package com.ixravo.module_decibel.custom

fun getDecibelDes(decibel: Float): String? {
    return when {
        decibel < 0f -> {
            null
        }
        // Neighbouring ranges share their end points, and when takes the first match, so exactly
        // 15 gets the 0–15 text and exactly 30 gets the 15–30 text.
        decibel >= 0 && decibel <= 15 -> {
            "感觉安静"
        }
        decibel >= 15 && decibel <= 30 -> {
            "耳语的音量大小"
        }
        decibel >= 30 && decibel <= 40 -> {
            "冰箱的嗡嗡声"
        }
        decibel >= 40 && decibel <= 60 -> {
            "正常交谈的声音"
        }
        decibel >= 60 && decibel <= 70 -> {
            "相当于走在闹市区"
        }
        decibel >= 70 && decibel <= 85 -> {
            "汽车穿梭的马路上"
        }
        decibel >= 85 && decibel <= 95 -> {
            "摩托车启动声音"
        }
        decibel >= 95 && decibel <= 100 -> {
            "装修电钻的声音"
        }
        decibel >= 100 && decibel <= 110 -> {
            "卡拉OK、大声播放MP3 的声音"
        }
        decibel >= 110 && decibel <= 120 -> {
            "飞机起飞时的声音"
        }
        // Anything above 150 falls to the else text.
        decibel >= 120 && decibel <= 150 -> {
            "燃放烟花爆竹的声音"
        }
        else -> {
            "啊啊啊，声音太大了！！！"
        }
    }
}
