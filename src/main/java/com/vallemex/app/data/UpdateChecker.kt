/*
 * Fetches the update descriptor on the IO dispatcher through the shared HttpHolder client and
 * decodes it leniently into UpdateInfo. Any network, HTTP-status or parse failure comes back as a
 * failed Result rather than being thrown. isNewer then compares that versionCode with the running
 * build's own.
 */
package com.vallemex.app.data

import com.vallemex.app.BuildConfig
import com.vallemex.app.ai.HttpHolder
import com.vallemex.app.util.lenientJson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** 检查新版本：GET 更新描述 JSON（[UpdateInfo]）。 */
object UpdateChecker {
    const val UPDATE_URL = "https://vallemex.com/app/update.json"

    /** JVM 属性 update.url 设置时指向该地址（测试与本机替身）。 */
    private val url: String get() = System.getProperty("update.url") ?: UPDATE_URL

    suspend fun check(): Result<UpdateInfo> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder().url(url).get().build()
            HttpHolder.client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // The body is read before the status is checked, and use closes the response
                // whether the call succeeds or throws.
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                lenientJson.decodeFromString(UpdateInfo.serializer(), text)
            }
        }
    }

    fun isNewer(info: UpdateInfo): Boolean = info.versionCode > BuildConfig.VERSION_CODE
}
