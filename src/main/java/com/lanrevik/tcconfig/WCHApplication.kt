/*
 * Sets up the WCH UART manager once when the application process starts, and logs whether that
 * setup succeeded or failed.
 */
package com.lanrevik.tcconfig

import android.app.Application
import android.util.Log
import cn.wch.uartlib.WCHUARTManager

class WCHApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Any exception is caught and logged, so the app still launches without the UART manager.
        try {
            WCHUARTManager.getInstance().init(this)
            WCHUARTManager.setDebug(true) 
            Log.i("WCHApplication", "WCH UART Manager initialized successfully.")
        } catch (e: Exception) {
            Log.e("WCHApplication", "CRITICAL: Failed to initialize WCH UART Manager", e)
        }
    }
}
