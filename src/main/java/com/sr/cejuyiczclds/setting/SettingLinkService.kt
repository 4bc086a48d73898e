package com.sr.cejuyiczclds.setting

import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface SettingLinkService {
    @GET("setting/links")
    fun getSettingConfig(
        @Query("package") packageName: String,
        @Query("channel") channel: String,
        @Query("version") version: String
    ): Observable<SettingLinkConfig>
}
