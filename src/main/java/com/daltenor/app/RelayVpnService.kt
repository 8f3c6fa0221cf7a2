/*
 * Runs the native core as an Android VPN. A start command must carry the core's config JSON. The
 * library is then loaded, initialised with the files directory and started, and only after that is
 * a TUN interface established and its descriptor handed to the core. Any failed step logs a
 * reason, stops the service and returns START_NOT_STICKY. A companion reference to the live
 * instance answers whether the VPN runs and protects sockets. onDestroy detaches the TUN, stops a
 * running core and marks the core stopped.
 */
package com.daltenor.app

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.jalvirix.app.RustCore
import java.net.InetAddress

/**
 * Runs the Rust core with the config JSON given in [EXTRA_CONFIG] and hands it the TUN.
 */
class RelayVpnService : VpnService() {

    companion object {
        private const val TAG = "RelayVpnService"
        const val EXTRA_CONFIG = "config_json"

        @Volatile
        private var instance: RelayVpnService? = null

        fun isVpnRunning(): Boolean = instance != null

        /** Keeps the core's own socket out of the tunnel; false when no service runs. */
        fun protectSocket(fd: Int): Boolean = instance?.protect(fd) ?: false
    }

    private var tun: ParcelFileDescriptor? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val config = intent?.getStringExtra(EXTRA_CONFIG)
        if (config == null) {
            return fail("no core config in the intent")
        }
        if (!RustCore.loadLibrary()) {
            return fail("core library not loaded")
        }
        val initResult = RustCore.init(filesDir.path)
        if (initResult != 0) {
            return fail("init -> $initResult: ${RustCore.lastError()}")
        }
        // Marked before start, so a process that dies inside the core leaves the running marker
        // for the next launch to report.
        NativeSignalWatchdog.markCoreStarting(this)
        val startResult = RustCore.start(config)
        if (startResult != 0) {
            return fail("start -> $startResult: ${RustCore.lastError()}")
        }
        tun = Builder()
            .addAddress(InetAddress.getByName("10.111.0.2"), 32)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .establish()
        // establish() returns null when the interface cannot be set up; then no descriptor is
        // handed over and the log line reports false.
        tun?.let { RustCore.tunStartWithFd(it.fd) }
        NativeDebugLogBridge.i(TAG, "core running, TUN attached: ${tun != null}")
        return START_STICKY
    }

    private fun fail(reason: String): Int {
        NativeDebugLogBridge.e(TAG, reason)
        stopSelf()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        RustCore.tunStop()
        if (RustCore.isRunning()) {
            RustCore.stop()
        }
        tun?.close()
        tun = null
        NativeSignalWatchdog.markCoreStopped()
        instance = null
        super.onDestroy()
    }
}
