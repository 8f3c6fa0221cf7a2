package com.jalvirix.app

import com.daltenor.app.NativeDebugLogBridge
import com.daltenor.app.RelayVpnService
import org.json.JSONObject

/**
 * JNI Bridge to nfxcore Rust library.
 *
 * This object provides the native implementation of the core functions
 * defined in the Rust library.
 */
object RustCore {

    private const val TAG = "RustCore"

    /**
     * Volatile so a load done on one thread is seen by the others. It is set only after
     * System.loadLibrary succeeds.
     */
    @Volatile
    private var isLoaded = false

    /**
     * Initialize the Rust core with the specified data directory.
     *
     * @param datDir Path to the data directory
     * @return Result code from the native library
     */
    fun init(datDir: String): Int {
        // init, start and stop throw IllegalStateException when the library is not loaded. The
        // query methods return a neutral value instead.
        ensureLoaded()
        val result = nativeInit(datDir)
        NativeDebugLogBridge.i(TAG, "init(datDir=$datDir) -> $result")
        return result
    }

    /**
     * Start the proxy core with the given configuration.
     *
     * @param configJson JSON string representing the proxy configuration
     * @return Result code from the native library
     */
    fun start(configJson: String): Int {
        ensureLoaded()
        val result = nativeStart(configJson)
        NativeDebugLogBridge.i(TAG, "start() -> $result (config length: ${configJson.length})")
        return result
    }

    /**
     * Stop the proxy core.
     *
     * @return Result code from the native library
     */
    fun stop(): Int {
        ensureLoaded()
        val result = nativeStop()
        NativeDebugLogBridge.i(TAG, "stop() -> $result")
        return result
    }

    /**
     * Check if the proxy core is currently running.
     *
     * @return true if running, false otherwise
     */
    fun isRunning(): Boolean {
        // Before loading this reports "not running" rather than throwing. The native side signals
        // running with exactly 1.
        if (!isLoaded) return false
        return nativeIsRunning() == 1
    }

    /**
     * Get upload traffic in bytes (cumulative).
     *
     * @return Upload bytes, or 0 if the library is not loaded
     */
    fun queryUpload(): Long {
        if (!isLoaded) return 0L
        return nativeQueryUpload()
    }

    /**
     * Get download traffic in bytes (cumulative).
     *
     * @return Download bytes, or 0 if the library is not loaded
     */
    fun queryDownload(): Long {
        if (!isLoaded) return 0L
        return nativeQueryDownload()
    }

    /**
     * Called from native code to protect a socket through the VPN service.
     *
     * @param fd Socket file descriptor to protect
     * @return 1 if successful, 0 if failed
     */
    @JvmStatic
    fun protectSocket(fd: Int): Int {
        NativeDebugLogBridge.d(TAG, "protectSocket called with fd=$fd")
        // Native code reads an int, so the Boolean becomes 1 or 0.
        val ok = if (RelayVpnService.protectSocket(fd)) 1 else 0
        check(ok == 0 || ok == 1) {
            "protectSocket JNI must return 0/1, got $ok"
        }
        NativeDebugLogBridge.d(TAG, "protectSocket fd=$fd result=$ok")
        return ok
    }

    /**
     * Get the last error message (if any).
     *
     * @return null if no error, otherwise error message
     */
    fun lastError(): String? {
        if (!isLoaded) return null
        return try {
            // A library can load yet lack this symbol, and that surfaces here as
            // UnsatisfiedLinkError. A null, blank or whitespace-only message is reported as no
            // error.
            nativeLastError()?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeLastError unavailable in current JNI build")
            null
        }
    }

    /**
     * Get native runtime status JSON.
     */
    fun queryRuntimeStatus(): String? {
        if (!isLoaded) return null
        return try {
            nativeRuntimeStatus()?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeRuntimeStatus unavailable in current JNI build")
            null
        }
    }

    /**
     * Get Hydra runtime status JSON.
     */
    fun queryHydraStatus(): String? {
        if (!isLoaded) return null
        return try {
            nativeHydraStatus()?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeHydraStatus unavailable in current JNI build")
            null
        }
    }

    /**
     * Query FFI capability metadata from the currently loaded native library.
     *
     * Returns null when the library is unavailable or the build does not yet
     * expose the capability surface. Callers should feature-detect their
     * required capabilities rather than assuming they exist.
     */
    fun queryCapabilities(): String? {
        if (!isLoaded) return null
        return try {
            nativeCapabilities()?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeCapabilities unavailable in current JNI build")
            null
        }
    }

    /**
     * Enable or disable file access logging in the native library runtime.
     *
     * @return true if the native library accepted the toggle, false if unavailable
     */
    fun setFileLogEnabled(enabled: Boolean): Boolean {
        if (!isLoaded) return false
        return try {
            // Native success is 0. Any other code is logged and reported as false.
            val result = nativeSetFileLogEnabled(if (enabled) 1 else 0)
            NativeDebugLogBridge.i(TAG, "nativeSetFileLogEnabled($enabled) -> $result")
            result == 0
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeSetFileLogEnabled unavailable in current core build")
            false
        }
    }

    fun hydraSubscribe(subscriptionJson: String): Int {
        // This throws when the library is not loaded, unlike hydraSwitch, which returns -1.
        ensureLoaded()
        return try {
            val result = nativeHydraSubscribe(subscriptionJson)
            NativeDebugLogBridge.i(TAG, "hydraSubscribe() -> $result")
            result
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeHydraSubscribe unavailable in current JNI build")
            -1
        }
    }

    /**
     * Returns -1 when the library is not loaded or the symbol is missing.
     */
    fun hydraSwitch(): Int {
        if (!isLoaded) return -1
        return try {
            nativeHydraSwitch()
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeHydraSwitch unavailable in current JNI build")
            -1
        }
    }

    /**
     * Start using an existing TUN file descriptor; returns -1 when unavailable.
     */
    fun tunStartWithFd(fd: Int): Int {
        ensureLoaded()
        return try {
            val result = nativeTunStartWithFd(fd)
            NativeDebugLogBridge.i(TAG, "nativeTunStartWithFd(fd=$fd) -> $result")
            result
        } catch (error: UnsatisfiedLinkError) {
            // -1 here means the symbol is absent. The caller must use another TUN path.
            NativeDebugLogBridge.w(TAG, "nativeTunStartWithFd unavailable in current core build; caller must fall back", error)
            -1
        }
    }

    fun tunStop() {
        // A no-op when nothing is loaded, so teardown can call it without checking load state.
        if (!isLoaded) return
        try {
            nativeTunStop()
            NativeDebugLogBridge.i(TAG, "nativeTunStop")
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeTunStop unavailable in current core build")
        }
    }

    // ============ Latency Testing ============

    /**
     * Test node latency through the given outbound configuration.
     *
     * @param outboundJson JSON string representing the outbound configuration
     * @param timeoutMs Timeout in milliseconds (default 5000)
     * @return Latency in milliseconds on success, negative on failure
     */
    fun testNodeLatency(outboundJson: String, timeoutMs: Int = 5000): Long {
        ensureLoaded()
        return nativeTestNodeLatency(outboundJson, timeoutMs)
    }

    /**
     * Extended latency testing with detailed result reporting.
     *
     * Falls back to the legacy test when the extended native function is
     * unavailable, reporting the result in the same JSON shape.
     *
     * @param outboundJson JSON string representing the outbound configuration
     * @param timeoutMs Timeout in milliseconds (default 5000)
     * @return JSON string with detailed latency results
     */
    fun testNodeLatencyEx(outboundJson: String, timeoutMs: Int = 5000): String {
        ensureLoaded()
        return try {
            nativeTestNodeLatencyEx(outboundJson, timeoutMs)
        } catch (_: UnsatisfiedLinkError) {
            // The legacy call returns only one number. For example, 120 becomes ok=true,
            // returned_ms=120 and cold_ms=120 with warm_ms null. A negative value gives ok=false.
            NativeDebugLogBridge.i(TAG, "nativeTestNodeLatencyEx unavailable, falling back to legacy JNI")
            val returnedMs = nativeTestNodeLatency(outboundJson, timeoutMs)
            buildLegacyLatencyResult(returnedMs).toString()
        }
    }

    private fun buildLegacyLatencyResult(returnedMs: Long): JSONObject {
        return JSONObject().apply {
            // Negative latency is the legacy failure signal.
            put("ok", returnedMs >= 0)
            put("returned_ms", returnedMs)
            put("cold_ms", returnedMs)
            put("warm_ms", JSONObject.NULL)
            put("target", JSONObject.NULL)
            put("target_label", JSONObject.NULL)
            put("used_fallback_target", false)
            // The legacy path measures only a cold attempt, so this is always true here.
            put("used_cold_fallback", true)
        }
    }

    // ============ Native External Functions ============

    @JvmStatic private external fun nativeInit(datDir: String): Int
    @JvmStatic private external fun nativeStart(configJson: String): Int
    @JvmStatic private external fun nativeStop(): Int
    @JvmStatic private external fun nativeIsRunning(): Int
    @JvmStatic private external fun nativeQueryUpload(): Long
    @JvmStatic private external fun nativeQueryDownload(): Long
    @JvmStatic private external fun nativeLastError(): String?
    @JvmStatic private external fun nativeSetFileLogEnabled(enabled: Int): Int
    @JvmStatic private external fun nativeHydraSubscribe(subscriptionJson: String): Int
    @JvmStatic private external fun nativeHydraSwitch(): Int
    @JvmStatic private external fun nativeTestNodeLatency(outboundJson: String, timeoutMs: Int): Long
    @JvmStatic private external fun nativeTestNodeLatencyEx(outboundJson: String, timeoutMs: Int): String
    @JvmStatic private external fun nativeRuntimeStatus(): String?
    @JvmStatic private external fun nativeHydraStatus(): String?
    @JvmStatic private external fun nativeCapabilities(): String?
    @JvmStatic private external fun nativeTunStartWithFd(fd: Int): Int
    @JvmStatic private external fun nativeTunStop()

    // ============ Initialization ============

    private fun ensureLoaded() {
        if (!isLoaded) {
            throw IllegalStateException("Rust library not loaded. Call loadLibrary() first.")
        }
    }

    /**
     * Load the native Rust library.
     *
     * @return true if library loaded successfully, false otherwise
     */
    fun loadLibrary(): Boolean {
        // Repeat calls return true without reloading. A failed load leaves isLoaded false, so a
        // later call retries.
        if (isLoaded) return true
        return try {
            // Loads libnfxcore.so. JNI binds the external functions by package, object and method
            // name, so renaming or moving RustCore breaks their lookup.
            System.loadLibrary("nfxcore")
            isLoaded = true
            NativeDebugLogBridge.i(TAG, "Rust library loaded successfully")
            true
        } catch (e: UnsatisfiedLinkError) {
            NativeDebugLogBridge.e(TAG, "Failed to load Rust library: ${e.message}", e)
            false
        }
    }
}
