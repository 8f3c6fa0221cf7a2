/*
 * Wires the app's native side into the Flutter activity. Crash capture is installed and a crash
 * left by an earlier launch is checked before the activity starts. The four security channel
 * handlers are registered once the engine exists, and the screen-capture handler is disposed
 * before the activity is torn down.
 */
package com.daltenor.app

import android.os.Bundle
import com.daltenor.app.security.AntiDebugHandler
import com.daltenor.app.security.AntiTamperingHandler
import com.daltenor.app.security.NetworkSecurityHandler
import com.daltenor.app.security.ScreenCaptureHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        NativeCrashHandler.install(applicationContext)
        // Before anything marks the core starting, so a sentinel left by a crashed launch is
        // reported rather than overwritten.
        NativeSignalWatchdog.checkPreviousCrash(applicationContext)
        super.onCreate(savedInstanceState)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        AntiDebugHandler.register(flutterEngine, this)
        AntiTamperingHandler.register(flutterEngine, this)
        NetworkSecurityHandler.register(flutterEngine, this)
        ScreenCaptureHandler.register(flutterEngine, this)
    }

    override fun onDestroy() {
        // Disposing removes the screenshot content observer, as AppStartTest checks. A null
        // instance means there is nothing to dispose.
        ScreenCaptureHandler.getInstance()?.dispose()
        super.onDestroy()
    }
}
