/*
 * Forces the light theme for the whole app when the process starts, before any activity is
 * created.
 */
package com.quavilin.broadcast

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate

class XyApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // 固定使用浅色模式（MODE_NIGHT_NO）
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }
}
