package com.vallemex.app.data

import kotlinx.serialization.Serializable

/** 主题模式：跟随系统 / 浅色 / 深色。 */
@Serializable
enum class ThemeMode { SYSTEM, LIGHT, DARK }
