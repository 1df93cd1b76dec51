package com.vallemex.app.data

import android.util.Log
import com.vallemex.app.util.lenientJson
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * 单一 JSON 文件保存全局设置，写入时整体覆盖。
 */
class SettingsStore(private val file: File) {
    /**
     * Reads the file synchronously during construction, which may also write defaults.
     */
    private val _settings = MutableStateFlow(load())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    private fun load(): AppSettings {
        val loaded = runCatching {
            if (!file.exists()) return@runCatching null
            // 去除可能存在的 UTF-8 BOM 与前导空白
            val raw = file.readText().trimStart('\uFEFF', ' ', '\n', '\r', '\t')
            if (raw.isBlank()) null else lenientJson.decodeFromString<AppSettings>(raw)
        }.onFailure { Log.w("SettingsStore", "读取设置失败，使用默认值", it) }.getOrNull()

        val initial = loaded ?: AppSettings()
        // 文件不存在时写入一份默认配置
        if (!file.exists()) persist(initial)
        return initial
    }

    fun update(block: (AppSettings) -> AppSettings) {
        val old = _settings.value
        val new = block(old)
        // An equal result causes no state change and no disk write.
        if (new == old) return
        _settings.value = new
        persist(new)
    }

    private fun persist(s: AppSettings) {
        runCatching {
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(lenientJson.encodeToString(s))
            // renameTo replaces the old file in one step; only where it cannot is the old file
            // removed first, so a failed write leaves the old settings on disk.
            if (!tmp.renameTo(file) && !(file.delete() && tmp.renameTo(file))) throw IOException("无法写入 $file")
        }.onFailure { Log.w("SettingsStore", "保存设置失败", it) }
    }
}
