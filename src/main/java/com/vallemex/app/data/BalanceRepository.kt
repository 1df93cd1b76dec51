/*
 * Fetches the DeepSeek account balance one refresh at a time under a mutex and stores it in the
 * settings store. Loading and error state are exposed as StateFlows. refresh runs on the IO
 * dispatcher and reads the trimmed API key from the current settings. It calls
 * DeepSeekService.fetchBalance and writes the result back through settingsStore.update.
 */
package com.vallemex.app.data

import com.vallemex.app.ai.AiException
import com.vallemex.app.ai.DeepSeekService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * DeepSeek 余额仓库。
 *
 * 刷新后写回 Settings.balance，UI 通过观察 balance 字段自行展示。
 *
 * 互斥：同一时刻只允许一个刷新在执行，后续调用排队等待。
 */
class BalanceRepository(private val settingsStore: SettingsStore) {

    private val mutex = Mutex()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /** 最近一次刷新错误（成功时清空）。null 代表无错或尚未刷新。 */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    suspend fun refresh(): Result<Balance> = withContext(Dispatchers.IO) {
        mutex.withLock {
            val key = settingsStore.settings.value.apiKey.trim()
            // A blank key fails before loading is set, so the loading flag never turns on for a
            // missing key.
            if (key.isBlank()) {
                _error.value = "请先填写 DeepSeek API Key"
                return@withLock Result.failure(AiException("请先填写 DeepSeek API Key"))
            }
            _loading.value = true
            try {
                val bal = DeepSeekService.fetchBalance(key)
                // If storing the balance throws, the catch reports it as a failure even though the
                // fetch itself succeeded.
                settingsStore.update { it.copy(balance = bal) }
                _error.value = null
                Result.success(bal)
            } catch (e: Throwable) {
                // A cancelled caller is not a failed fetch.
                if (e is CancellationException) throw e
                // Error text is capped at 200 characters, and an exception without a message gets
                // a fixed fallback text.
                _error.value = e.message?.take(200) ?: "余额获取失败"
                Result.failure(e)
            } finally {
                // Runs on success, failure and cancellation, so loading never stays true after a
                // call ends.
                _loading.value = false
            }
        }
    }

    /** 静默刷新：忽略返回值与异常。 */
    suspend fun refreshQuietly() {
        // refresh has already recorded any failure in error, so only the Result is dropped here.
        runCatching { refresh() }
    }
}
