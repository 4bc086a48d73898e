/*
 * Builds one Retrofit for the config server on first use. It uses a Gson converter and an RxJava2
 * adapter, so services can return Observables.
 */
package com.elmemex.base_library.retrofit

import com.elmemex.base_library.R
import com.elmemex.base_library.utils.BaseConstant
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object HttpUtils {
    /**
     * The config server's address is the app's setting `config_server_url`.
     */
    private val configRetrofit: Retrofit by lazy {
        // Reads BaseConstant.application, so that must be set before the first service is created.
        Retrofit.Builder()
            .baseUrl(BaseConstant.application.getString(R.string.config_server_url))
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }

    /**
     * Each call makes a new service proxy over the same shared Retrofit.
     */
    fun <T> setServiceForIxravoConfig(service: Class<T>): T = configRetrofit.create(service)
}
