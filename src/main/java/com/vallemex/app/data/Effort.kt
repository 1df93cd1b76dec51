/*
 * Effort levels, each pairing the value sent to the API with a UI label and hint.
 */
package com.vallemex.app.data

import kotlinx.serialization.Serializable

@Serializable
enum class Effort(val apiValue: String, val label: String, val hint: String) {
    LOW("low", "低", "更快，适合简单题"),
    HIGH("high", "高", "默认，兼顾速度与质量"),
    MAX("max", "极限", "推理更深入，更慢、更费 token");

    companion object {
        /**
         * Case-insensitive lookup by apiValue; returns null for null or unrecognised input.
         */
        fun fromApi(value: String?): Effort? =
            entries.firstOrNull { it.apiValue.equals(value, ignoreCase = true) }
    }
}
