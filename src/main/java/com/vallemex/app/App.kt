package com.vallemex.app

import android.app.Application
import com.vallemex.app.data.AppContainer

/** 应用入口：创建唯一的依赖容器。 */
class App : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
