/*
 * Holds serializable remote update metadata, with computed labels for version, size and publish
 * date.
 */
package com.vallemex.app.data

import java.util.Locale
import kotlinx.serialization.Serializable

/** 远程版本更新信息 */
@Serializable
data class UpdateInfo(
    val versionCode: Int = 0,
    val versionName: String = "",
    /** 直连下载链接 */
    val downloadUrl: String = "",
    /** 发布页面链接 */
    val pageUrl: String = "",
    val sizeBytes: Long = 0L,
    val sha256: String = "",
    val changelog: List<String> = emptyList(),
    val force: Boolean = false,
    val publishedAt: String = ""
) {
    /**
     * Falls back to the numeric code when the name is blank, so code 42 shows "42".
     */
    val displayVersion: String get() = versionName.ifBlank { versionCode.toString() }

    /**
     * Uses 1024-based units with Locale.US, so 5,242,880 bytes gives "5.0 MB".
     */
    val sizeText: String
        get() = when {
            // A zero or negative size yields an empty label.
            sizeBytes <= 0 -> ""
            sizeBytes >= 1024L * 1024 * 1024 ->
                "%.1f GB".format(Locale.US, sizeBytes / 1024.0 / 1024 / 1024)
            sizeBytes >= 1024 * 1024 ->
                "%.1f MB".format(Locale.US, sizeBytes / 1024.0 / 1024)
            else -> "%.0f KB".format(Locale.US, sizeBytes / 1024.0)
        }

    /**
     * Keeps at most the first ten characters; shorter strings pass through whole.
     */
    val publishedText: String
        get() = publishedAt.take(10)
}
