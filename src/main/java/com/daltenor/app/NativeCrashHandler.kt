package com.daltenor.app

import android.content.Context
import android.os.Build
import org.json.JSONObject
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Lightweight Native Crash Handler for Android
 *
 * Captures unhandled Java/Kotlin exceptions and writes crash details to
 * filesDir/native_crash_logs/ as JSON files.
 */
object NativeCrashHandler {

    private const val TAG = "NativeCrashHandler"
    private const val CRASH_DIR_NAME = "native_crash_logs"
    private const val MAX_CRASH_FILES = 10

    /**
     * Stays null until install runs. Readers fall back to the same path, but writeCrashFile writes
     * nothing.
     */
    private var crashDir: File? = null
    private var defaultHandler: Thread.UncaughtExceptionHandler? = null
    private var installedHandler: Thread.UncaughtExceptionHandler? = null

    /**
     * Version data is read once at install, so the crash path needs no package manager call.
     */
    @Volatile
    private var cachedVersionName: String = ""
    @Volatile
    private var cachedVersionCode: String = ""

    /**
     * Install the crash handler. Call this from Application.onCreate() or MainActivity.onCreate().
     */
    fun install(context: Context) {
        try {
            val dir = File(context.filesDir, CRASH_DIR_NAME)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            crashDir = dir

            // Get app version info at install time
            try {
                val pm = context.packageManager
                val packageInfo = pm.getPackageInfo(context.packageName, 0)
                cachedVersionName = packageInfo.versionName ?: ""
                @Suppress("DEPRECATION")
                cachedVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode.toString()
                } else {
                    packageInfo.versionCode.toString()
                }
            } catch (_: Exception) {}

            // Save the original handler to chain (preserves default crash dialog / system behavior).
            // When this handler is already the default, it stays, so the chain never leads back to it.
            val current = Thread.getDefaultUncaughtExceptionHandler()
            if (current != null && current === installedHandler) return
            defaultHandler = current

            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                handleUncaughtException(context, thread, throwable)
            }
            installedHandler = Thread.getDefaultUncaughtExceptionHandler()
        } catch (_: Exception) {
        }
    }

    /**
     * Read and return all pending crash log JSON strings.
     * Returns empty list if no pending crashes.
     */
    fun readPendingCrashLogs(context: Context): List<String> {
        val dir = crashDir ?: File(context.filesDir, CRASH_DIR_NAME)
        if (!dir.exists()) return emptyList()

        // Oldest first by modification time. A null listing, such as an I/O error, gives an empty
        // list.
        val files = dir.listFiles { f -> f.name.startsWith("crash_") && f.name.endsWith(".json") }
            ?.sortedBy { it.lastModified() }
            ?: return emptyList()

        val logs = mutableListOf<String>()
        for (file in files) {
            try {
                val json = file.readText()
                logs.add(json)
            } catch (_: Exception) {
                // Skip unreadable files
            }
        }
        return logs
    }

    /**
     * Delete all pending crash log files.
     */
    fun deleteAllCrashLogs(context: Context) {
        val dir = crashDir ?: File(context.filesDir, CRASH_DIR_NAME)
        if (!dir.exists()) return

        dir.listFiles { f -> f.name.startsWith("crash_") && f.name.endsWith(".json") }
            ?.forEach { file ->
                try {
                    file.delete()
                } catch (_: Exception) {}
            }
    }

    /**
     * finally makes sure the previous handler still runs even if writing throws.
     */
    private fun handleUncaughtException(context: Context, thread: Thread, throwable: Throwable) {
        try {
            writeCrashFile(context, thread, throwable)
        } catch (_: Exception) {
            // Don't let crash handler itself crash
        } finally {
            // Always chain to default handler
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }

    /**
     * Example: "/data/user/10/com.x/files" becomes "/data/user/0/<PKG>/files". "token=abc" becomes
     * "<REDACTED>", key name included.
     */
    private fun sanitize(input: String): String {
        var s = input
        // Redact email addresses
        s = s.replace(Regex("""[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\.[a-zA-Z]{2,}"""), "<EMAIL>")
        // Redact IPv4 addresses
        s = s.replace(Regex("""\b\d{1,3}\.\d{1,3}\.\d{1,3}\.\d{1,3}\b"""), "<IP>")
        // Redact user paths
        s = s.replace(Regex("""/data/user/\d+/[^/]+"""), "/data/user/0/<PKG>")
        // Redact tokens/keys
        s = s.replace(Regex("""(?:token|key|password|secret|credential|auth|bearer)[\s]*[=:]\s*\S+""", RegexOption.IGNORE_CASE), "<REDACTED>")
        // Redact UUIDs
        s = s.replace(Regex("""[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}""", RegexOption.IGNORE_CASE), "<UUID>")
        return s
    }

    private fun writeCrashFile(context: Context, thread: Thread, throwable: Throwable) {
        val dir = crashDir ?: return

        // Cleanup old files if exceeding max
        cleanupOldFiles(dir)

        val json = JSONObject()
        json.put("crash_type", "native_uncaught_exception")
        json.put("exception_class", throwable.javaClass.name)
        json.put("error_message", sanitize(throwable.message ?: ""))
        json.put("stack_trace", sanitize(getStackTraceString(throwable)))
        json.put("thread_name", thread.name)
        json.put("thread_id", thread.id)
        // Timestamp is in seconds. The file name uses a separate millisecond reading, and
        // deleteCrashLog needs that millisecond value.
        json.put("timestamp", System.currentTimeMillis() / 1000)
        json.put("os_version", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        json.put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
        json.put("device_abi", Build.SUPPORTED_ABIS?.firstOrNull() ?: "unknown")
        json.put("app_version", cachedVersionName)
        json.put("build_number", cachedVersionCode)
        json.put("platform", "android")

        // Memory info
        val runtime = Runtime.getRuntime()
        json.put("memory_free_mb", runtime.freeMemory() / (1024 * 1024))
        json.put("memory_total_mb", runtime.totalMemory() / (1024 * 1024))
        json.put("memory_max_mb", runtime.maxMemory() / (1024 * 1024))

        // VPN status (best effort)
        try {
            json.put("vpn_connected", RelayVpnService.isVpnRunning())
        } catch (_: Exception) {
            // Ignore
        }

        // Cause chain (sanitized)
        val causes = mutableListOf<String>()
        var cause = throwable.cause
        var depth = 0
        // The walk stops after 5 causes, which also ends a cyclic cause chain.
        while (cause != null && depth < 5) {
            causes.add("${cause.javaClass.name}: ${sanitize(cause.message ?: "")}")
            cause = cause.cause
            depth++
        }
        if (causes.isNotEmpty()) {
            json.put("cause_chain", causes.joinToString(" <- "))
        }

        // Write file
        val fileName = "crash_${System.currentTimeMillis()}.json"
        val file = File(dir, fileName)
        file.writeText(json.toString())
    }

    private fun getStackTraceString(throwable: Throwable): String {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        throwable.printStackTrace(pw)
        pw.flush()
        // Truncate very long stack traces to avoid huge files
        val content = sw.toString()
        // Keeps the first 4096 characters. Sanitizing happens after this cut.
        return if (content.length > 4096) {
            content.substring(0, 4096) + "...[truncated]"
        } else {
            content
        }
    }

    /**
     * Delete a single crash log file by the millisecond timestamp in its file name.
     */
    fun deleteCrashLog(context: Context, crashTimestampEpoch: Long): Boolean {
        val dir = crashDir ?: File(context.filesDir, CRASH_DIR_NAME)
        val file = File(dir, "crash_${crashTimestampEpoch}.json")
        return if (file.exists()) {
            file.delete()
        } else {
            false
        }
    }

    private fun cleanupOldFiles(dir: File) {
        try {
            val files = dir.listFiles { f -> f.name.startsWith("crash_") && f.name.endsWith(".json") }
                ?: return
            if (files.size >= MAX_CRASH_FILES) {
                // Delete oldest files
                val sorted = files.sortedBy { it.lastModified() }
                val toDelete = sorted.take(files.size - MAX_CRASH_FILES + 1)
                for (f in toDelete) {
                    f.delete()
                }
            }
        } catch (_: Exception) {
            // Ignore cleanup failures
        }
    }
}
