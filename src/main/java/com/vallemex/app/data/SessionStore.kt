/*
 * Keeps an in-memory list of sessions, newest first, published through a StateFlow and backed by
 * one JSON file per session id in dir. Each mutation changes the list under lock first and then
 * queues a disk write, so reads never wait on IO. Writes are either immediate or debounced per id,
 * and the pending map lets later edits or deletes cancel a write that has not run yet. All file
 * writes and deletes go through one single-parallelism dispatcher.
 */
package com.vallemex.app.data

import android.util.Log
import com.vallemex.app.util.lenientJson
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * 本地 JSON 会话仓库。
 *
 * 设计要点：
 *  - 每个会话独立一个 JSON 文件（文件名 `{id}.json`）
 *  - 内存中维护一份列表缓存供订阅，读操作直接读内存，落盘异步进行
 *  - 非立即写入时使用 700ms 的去抖写盘
 */
class SessionStore(private val dir: File) {

    /**
     * Guards every read-modify-write of _sessions, so two concurrent edits cannot lose each
     * other's changes.
     */
    private val lock = Any()
    private val _sessions = MutableStateFlow<List<Session>>(emptyList())
    val sessions: StateFlow<List<Session>> = _sessions.asStateFlow()

    /**
     * With SupervisorJob, one failed disk job does not cancel the others or the scope.
     */
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds at most one debounced write job per session id.
     */
    private val pending = ConcurrentHashMap<String, Job>()
    /** Writes and deletes run one at a time and in order, so a newer snapshot or a delete lands last. */
    private val writer = Dispatchers.IO.limitedParallelism(1)

    init {
        dir.mkdirs()
        // Loading is asynchronous, so callers see an empty list until it finishes.
        io.launch { loadFromDisk() }
    }

    private fun loadFromDisk() {
        val list = runCatching {
            dir.listFiles { f -> f.isFile && f.name.endsWith(".json") }
                ?.mapNotNull { file ->
                    runCatching {
                        lenientJson.decodeFromString<Session>(file.readText(Charsets.UTF_8))
                    }.getOrNull()
                }
                .orEmpty()
        }.getOrDefault(emptyList())
        synchronized(lock) {
            // 合并磁盘快照与加载期间已在内存中的会话，按 id 去重（加载期间写入内存的较新版本保留）
            val merged = (_sessions.value + list).distinctBy { it.id }.sortedByDescending { it.updatedAt }
            _sessions.value = merged
        }
    }

    fun get(id: String): Session? = _sessions.value.firstOrNull { it.id == id }

    fun upsert(session: Session, immediate: Boolean = false) {
        val snapshot = synchronized(lock) {
            val list = _sessions.value.toMutableList()
            val idx = list.indexOfFirst { it.id == session.id }
            // The timestamp is set here, so any updatedAt from the caller is overwritten. A new id
            // goes to the front before re-sorting.
            val withTs = session.copy(updatedAt = System.currentTimeMillis())
            if (idx >= 0) list[idx] = withTs else list.add(0, withTs)
            _sessions.value = list.sortedByDescending { it.updatedAt }
            withTs
        }
        scheduleWrite(snapshot, immediate)
    }

    fun update(id: String, immediate: Boolean = false, block: (Session) -> Session): Session? {
        val snapshot = synchronized(lock) {
            val list = _sessions.value.toMutableList()
            val idx = list.indexOfFirst { it.id == id }
            // An unknown id returns null without calling block or writing anything.
            if (idx < 0) return null
            val updated = block(list[idx]).copy(updatedAt = System.currentTimeMillis())
            list[idx] = updated
            _sessions.value = list.sortedByDescending { it.updatedAt }
            updated
        }
        scheduleWrite(snapshot, immediate)
        return snapshot
    }

    fun delete(id: String) {
        synchronized(lock) {
            _sessions.value = _sessions.value.filterNot { it.id == id }
        }
        // Cancels a debounced write still in its delay, so it cannot recreate the file after
        // deletion.
        pending.remove(id)?.cancel()
        io.launch(writer) { runCatching { File(dir, "$id.json").delete() } }
    }

    fun deleteAll() {
        synchronized(lock) {
            _sessions.value = emptyList()
        }
        pending.values.forEach { it.cancel() }
        pending.clear()
        io.launch(writer) {
            runCatching {
                // Removes every file in dir, leftover .tmp files included.
                dir.listFiles()?.forEach { it.delete() }
            }
        }
    }

    private fun scheduleWrite(session: Session, immediate: Boolean) {
        if (immediate) {
            // Drops any waiting debounced write, so an older snapshot cannot land after this one.
            pending.remove(session.id)?.cancel()
            io.launch(writer) { write(session) }
        } else {
            pending.remove(session.id)?.cancel()
            pending[session.id] = io.launch(writer) {
                // For example, three edits 200ms apart each cancel the previous job, so only the
                // last snapshot is written, about 700ms after the final edit.
                delay(700)
                write(session)
                // Only its own entry: a newer write scheduled meanwhile stays cancellable.
                pending.remove(session.id, coroutineContext[Job])
            }
        }
    }

    private fun write(session: Session) {
        runCatching {
            dir.mkdirs()
            val f = File(dir, "${session.id}.json")
            // Writing to a temp file first means f never holds half-written JSON.
            val tmp = File(dir, "${session.id}.json.tmp")
            tmp.writeText(lenientJson.encodeToString(session), Charsets.UTF_8)
            // renameTo replaces the old file in one step; only where it cannot is the old file
            // removed first, so a failed write leaves the old session on disk. Failures are logged.
            if (!tmp.renameTo(f) && !(f.delete() && tmp.renameTo(f))) throw IOException("无法写入 $f")
        }.onFailure { Log.w("SessionStore", "保存会话失败", it) }
    }
}
