package com.daltenor.app.security

import android.content.Context
import android.os.Debug
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * Anti-Debug Handler — native-level checks exposed to Flutter over a method channel.
 *
 * 1. Native debugger connection check  (Debug.isDebuggerConnected)
 * 2. Xposed framework detection        (common RE tool for hooking)
 * 3. Root detection (Magisk / KernelSU)
 * 4. Cydia / jailbreak checks          (iOS-only, always false on Android)
 */
class AntiDebugHandler private constructor(private val context: Context) :
    MethodChannel.MethodCallHandler {

    companion object {
        private const val TAG = "AntiDebug"
        private const val CHANNEL = "com.daltenor.app/anti_debug"

        fun register(flutterEngine: FlutterEngine, context: Context) {
            // applicationContext is kept because the handler lives as long as the channel
            // registration.
            val handler = AntiDebugHandler(context.applicationContext)
            MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                CHANNEL
            ).setMethodCallHandler(handler)
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "isDebuggerConnected" -> result.success(isDebuggerConnected())
                "isXposedInstalled"   -> result.success(isXposedInstalled())
                "isMagiskPresent"     -> result.success(isMagiskPresent())
                "isCydiaPresent"      -> result.success(isCydiaPresent())
                "isJailbroken"        -> result.success(false)
                else                  -> result.notImplemented()
            }
        } catch (e: Exception) {
            result.error("ANTI_DEBUG_ERROR", e.message, null)
        }
    }

    /**
     * Check if a native debugger (Debug.isDebuggerConnected) or JDWP debugger
     * is attached, or the app is waiting for one.
     */
    private fun isDebuggerConnected(): Boolean {
        return try {
            // waitingForDebugger covers an app started to wait for a debugger that has not
            // attached yet; either state reports true.
            Debug.isDebuggerConnected() || Debug.waitingForDebugger()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Detect Xposed framework — commonly used by reverse engineers to hook
     * app internals at runtime. Checks for its bridge classes and for hook
     * frames in the current stack trace.
     */
    private fun isXposedInstalled(): Boolean {
        return try {
            // Check for Xposed bridge class
            try {
                // Resolving the bridge class means it is loadable from this process; the first hit
                // returns true without further checks.
                Class.forName("de.robv.android.xposed.XposedBridge")
                return true
            } catch (e: ClassNotFoundException) {
                // Not found — try the helpers class
            }

            // Check for common Xposed helper class
            try {
                Class.forName("de.robv.android.xposed.XposedHelpers")
                return true
            } catch (e: ClassNotFoundException) {}

            // Check for Xposed frames in the current stack trace
            val stackTraces = Thread.currentThread().stackTrace
            // Scans the current thread's own call stack, lowercased so class names match
            // regardless of case.
            for (element in stackTraces) {
                val className = element.className.lowercase()
                if (className.contains("xposed") ||
                    className.contains("lsposed") ||
                    className.contains("edxposed")
                ) {
                    return true
                }
            }

            false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Detect Magisk / KernelSU root or an unlocked bootloader.
     */
    private fun isMagiskPresent(): Boolean {
        return try {
            // An unlocked bootloader alone reports true, even with no Magisk or KernelSU trace.
            if (checkSystemProperty("ro.boot.vbmeta.device_state", "unlocked")) {
                return true
            }
            // A failed /proc/mounts read is swallowed here so the service property check below
            // still runs.
            try {
                // Look for Magisk or KernelSU mounts
                val procMounts = File("/proc/mounts")
                if (procMounts.exists()) {
                    // The whole mount table is lowercased, so "Magisk" or "KSU" match in any case
                    // on any line.
                    val mounts = procMounts.readText().lowercase()
                    if (mounts.contains("magisk") || mounts.contains("ksu")) {
                        return true
                    }
                }
            } catch (e: Exception) {}

            // A null expected value means any non-empty value for this service property counts as
            // present.
            checkSystemProperty("init.svc.magisk_service", null)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Check if Cydia Substrate is present.
     */
    private fun isCydiaPresent(): Boolean {
        // iOS-only check; always false on Android.
        return false
    }

    /**
     * Check a system property value via reflection into android.os.SystemProperties.
     * If expectedValue is null, only checks that the property is non-empty.
     */
    private fun checkSystemProperty(property: String, expectedValue: String?): Boolean {
        return try {
            // SystemProperties is a hidden platform class reached by reflection, so any lookup or
            // invoke failure reads as "not present" (false).
            val clazz = Class.forName("android.os.SystemProperties")
            val method = clazz.getMethod("get", String::class.java)
            val value = method.invoke(null, property) as? String
            // An unset or empty property is false whatever expectedValue is.
            if (value.isNullOrEmpty()) return false
            // Case-insensitive, so "UNLOCKED" also matches.
            if (expectedValue != null) value.equals(expectedValue, ignoreCase = true) else true
        } catch (e: Exception) {
            false
        }
    }
}
