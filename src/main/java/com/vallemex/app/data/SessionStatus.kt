package com.vallemex.app.data

import kotlinx.serialization.Serializable

/**
 * Encoded by constant name, so renaming a constant changes the serialized value.
 */
@Serializable
enum class SessionStatus {
    /** 草稿。 */
    DRAFT,
    /** 分析中。 */
    ANALYZING,
    /** 等待选择。 */
    WAITING_CHOICE,
    /** 解答中。 */
    SOLVING,
    /** 完成。 */
    DONE,
    /** 失败。 */
    ERROR,
    /** 已取消。 */
    CANCELLED,
    /** 实时截屏检测中。 */
    LIVE_WATCHING
}
