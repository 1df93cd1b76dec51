/*
 * Exposes one AppContainer for the whole process, built lazily on first access.
 */
package com.vallemex.app

import android.app.Application
import com.vallemex.app.data.AppContainer

/** 应用入口：持有唯一的依赖容器（首次使用时创建，此时才读取设置与会话）。 */
class App : Application() {
    val container: AppContainer by lazy { AppContainer(this) }
}
