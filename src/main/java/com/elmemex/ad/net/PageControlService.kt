package com.elmemex.ad.net

import com.google.gson.JsonElement
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface PageControlService {
    /**
     * Each page's ad control data (a TypeBean), by page name.
     */
    @GET("ad/pages")
    fun getPageControlData(@Query("package") packageName: String): Observable<Map<String, JsonElement>>
}
