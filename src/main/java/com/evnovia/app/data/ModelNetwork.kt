/*
 * Holds one OkHttp client shared across the app, built lazily on first access. It uses a 30-second
 * connect timeout and 60-second read and write timeouts, retries failed connections and follows
 * redirects.
 */
package com.evnovia.app.data

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

object ModelNetwork {
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }
}
