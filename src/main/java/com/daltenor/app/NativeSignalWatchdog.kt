package com.daltenor.app

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import com.jalvirix.app.RustCore
import java.io.File
import org.json.JSONObject

/**
 * Sentinel-based watchdog detection.
 *
 * Rust native code cannot use Java/Kotlin signal handlers.
 * Instead, we write a sentinel file when the Rust core starts.
 * On next app launch, if the sentinel still exists, the app
 * crashed while the core was running.
 */
object NativeSignalWatchdog {

    private const val TAG = "NativeSignalWatchdog"
    private const val SENTINEL_NAME = "rust_core_running.sentinel"
    private const val CRASH_DIR_NAME = "native_crash_logs"

    /**
     * Set only by markCoreStarting in this process, so markCoreStopped deletes nothing unless a
     * start was marked.
     */
    private var sentinelFile: File? = null

    /**
     * Snapshot current memory stats including system-level info.
     */
    private fun collectMemorySnapshot(context: Context): JSONObject {
        val runtime = Runtime.getRuntime()
        return JSONObject().apply {
            // Bytes are converted to whole MB by truncation, e.g. 1,572,864 bytes gives 1.
            put("runtime_free_mb", runtime.freeMemory() / (1024 * 1024))
            put("runtime_total_mb", runtime.totalMemory() / (1024 * 1024))
            put("runtime_max_mb", runtime.maxMemory() / (1024 * 1024))

            // System-level memory info
            try {
                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                val memInfo = ActivityManager.MemoryInfo()
                // If the service is unavailable, memInfo keeps its default values and those are
                // still reported.
                activityManager?.getMemoryInfo(memInfo)
                put("system_avail_mb", memInfo.availMem / (1024 * 1024))
                put("system_total_mb", memInfo.totalMem / (1024 * 1024))
                put("system_threshold_mb", memInfo.threshold / (1024 * 1024))
                put("system_low_memory", memInfo.lowMemory)
            } catch (_: Exception) {}
        }
    }

    /**
     * Try to extract native crash context from all available sources:
     *  1. nfx_crash directory (Rust panic dumps + POSIX signal dumps)
     *  2. /data/tombstones (Android 11+ for native signal crashes)
     *  3. Rust last error string
     */
    private fun collectNativeCrashHints(context: Context, crashTimestamp: Long): String {
        val parts = mutableListOf<String>()

        // 1. nfx_crash directory — files written by our Rust panic hook or signal handler
        try {
            val crashDir = File(context.filesDir, "nfx_crash")
            if (crashDir.exists()) {
                // The only files kept are those modified since crashTimestamp. The caller passes
                // the sentinel's mtime, which is when the core was marked starting, so a dump from
                // any time in that run counts.
                val candidates = crashDir.listFiles { f ->
                    (f.name.startsWith("rust-panic-") || f.name.startsWith("signal-crash-"))
                        && f.lastModified() >= crashTimestamp
                }
                if (!candidates.isNullOrEmpty()) {
                    // Only the file names are reported; the dump contents are not read here.
                    parts.add("[Rust crash dump available — see uploadPendingRustCrashes for full backtrace. Files: ${candidates.joinToString(", ") { it.name }}]")
                }
            }
        } catch (_: Exception) {}

        // 2. Android tombstones (Android 11+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val tombstones = File("/data/tombstones")
                if (tombstones.exists() && tombstones.canRead()) {
                    // Only the newest tombstone counts, and only if it is under 60 s old measured
                    // against the current time, not the crash time.
                    val latest = tombstones.listFiles()
                        ?.filter { it.name.startsWith("tombstone_") }
                        ?.maxByOrNull { it.lastModified() }
                    if (latest != null) {
                        val age = System.currentTimeMillis() - latest.lastModified()
                        if (age < 60_000) {
                            parts.add("[Tombstone found: ${latest.name}, age=${age}ms]")
                            // Read first 2KB of tombstone as context
                            try {
                                // The whole file is read, then only the first 2048 chars are kept.
                                val text = latest.readText().take(2048)
                                parts.add(text)
                            } catch (_: Exception) {
                                parts.add("[Could not read tombstone]")
                            }
                        }
                    }
                }
            } catch (_: Exception) {
                parts.add("[Tombstone access unavailable]")
            }
        }

        // 3. Rust error string
        try {
            val rustError = RustCore.lastError()
            if (!rustError.isNullOrBlank()) {
                parts.add("[Last Rust error: $rustError]")
            }
        } catch (_: Exception) {}

        if (parts.isEmpty()) {
            return "[No native crash details captured. Most likely cause: Android low-memory kill (OOM) — the OS terminates the process without delivering a signal, so neither the Rust panic hook nor the POSIX signal handler runs. Other possibilities: crash before nfx_setup() finished installing handlers, or filesDir/nfx_crash not writable.]\n"
        }
        // Each part ends with a newline, and the combined text is capped at 4096 chars.
        return parts.joinToString("\n", postfix = "\n").take(4096)
    }

    /**
     * Read sentinel file content and parse it into a JSONObject if it looks like JSON.
     */
    private fun readSentinelContext(sentinel: File): JSONObject? {
        return try {
            val content = sentinel.readText().trim()
            // Only content that looks like a JSON object is parsed. Anything else, or a parse
            // error, gives null, and the sentinel_* memory fields are then left out of the report.
            if (content.startsWith("{")) {
                JSONObject(content)
            } else null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Write a synthetic crash report JSON to the native_crash_logs directory.
     */
    private fun writeSyntheticCrashReport(context: Context, sentinel: File) {
        try {
            val crashDir = File(context.filesDir, CRASH_DIR_NAME)
            if (!crashDir.exists()) {
                crashDir.mkdirs()
            }

            // The sentinel's mtime is the time the core was marked starting. It appears in seconds
            // in "timestamp" and in milliseconds in the file name.
            val timestamp = sentinel.lastModified()
            val sentinelCtx = readSentinelContext(sentinel)
            val startMemory = sentinelCtx?.optJSONObject("start_memory")
            val currentMemory = collectMemorySnapshot(context)

            val reportJson = JSONObject().apply {
                put("crash_type", "native_signal_suspected")
                put("exception_class", "NativeSignalCrash")
                put("error_message", "Process terminated abnormally during Rust core execution. Likely SIGSEGV, SIGABRT, Rust panic in libnfxcore.so, or Android low-memory kill (OOM)")
                // Include any native crash details we can find — the Rust panic hook
                // and signal handler write dump files to nfx_crash dir.
                put("stack_trace", collectNativeCrashHints(context, timestamp))
                put("thread_name", "native")
                put("thread_id", -1)
                put("timestamp", timestamp / 1000)
                put("detection_method", "sentinel_watchdog")
                put("os_version", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
                put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
                put("device_abi", Build.SUPPORTED_ABIS?.firstOrNull() ?: "unknown")
                put("platform", "android")

                // Current memory snapshot
                put("memory_free_mb", currentMemory.optLong("runtime_free_mb"))
                put("memory_total_mb", currentMemory.optLong("runtime_total_mb"))
                put("memory_max_mb", currentMemory.optLong("runtime_max_mb"))
                put("system_avail_mb", currentMemory.optLong("system_avail_mb"))
                put("system_total_mb", currentMemory.optLong("system_total_mb"))
                put("system_threshold_mb", currentMemory.optLong("system_threshold_mb"))
                put("system_low_memory", currentMemory.optBoolean("system_low_memory"))

                // Previous memory snapshot (from sentinel write time)
                if (startMemory != null) {
                    put("sentinel_memory_free_mb", startMemory.optLong("runtime_free_mb"))
                    put("sentinel_memory_total_mb", startMemory.optLong("runtime_total_mb"))
                    put("sentinel_memory_max_mb", startMemory.optLong("runtime_max_mb"))
                    put("sentinel_system_avail_mb", startMemory.optLong("system_avail_mb"))
                    put("sentinel_system_total_mb", startMemory.optLong("system_total_mb"))
                    put("sentinel_system_threshold_mb", startMemory.optLong("system_threshold_mb"))
                    put("sentinel_system_low_memory", startMemory.optBoolean("system_low_memory"))
                }

                // App version
                try {
                    val pkgInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                    put("app_version", pkgInfo.versionName ?: "")
                } catch (_: Exception) {}
            }

            // Two reports with the same millisecond timestamp share this name, and the later one
            // overwrites the earlier.
            val crashFile = File(crashDir, "crash_$timestamp.json")
            crashFile.writeText(reportJson.toString())
        } catch (_: Exception) {
        }
    }

    /**
     * Must run before markCoreStarting in a launch. markCoreStarting rewrites the same file, so
     * calling it first would lose the previous session's data and report the current session as a
     * crash.
     */
    fun checkPreviousCrash(context: Context) {
        try {
            val sentinel = File(context.filesDir, SENTINEL_NAME)
            if (sentinel.exists()) {
                // Report errors are swallowed, so the sentinel is deleted even when no report was
                // written. Each sentinel is handled at most once.
                writeSyntheticCrashReport(context, sentinel)
                // Clean up sentinel after processing
                sentinel.delete()
            }
        } catch (_: Exception) {
        }
    }

    fun markCoreStarting(context: Context) {
        try {
            val file = File(context.filesDir, SENTINEL_NAME)
            // Store JSON with start timestamp + memory snapshot for crash reporting
            val sentinelData = JSONObject().apply {
                put("started_at_ms", System.currentTimeMillis())
                put("start_memory", collectMemorySnapshot(context))
            }
            // Written before the core starts. If the file still exists on the next launch,
            // markCoreStopped never ran.
            file.writeText(sentinelData.toString())
            sentinelFile = file
        } catch (_: Exception) {
        }
    }

    fun markCoreStopped() {
        try {
            sentinelFile?.delete()
            sentinelFile = null
        } catch (_: Exception) {
        }
    }
}
