/*
 * Shares one OkHttpClient across callers, built on first access; a read may wait 600 seconds
 * before it fails.
 */
package com.vallemex.app.ai

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object HttpHolder {
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(600, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
}
