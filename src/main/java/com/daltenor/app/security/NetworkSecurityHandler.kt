/*
 * Tells the Dart side whether the device's traffic currently runs through a VPN. register builds
 * one handler bound to the application context and attaches it to a MethodChannel on the engine's
 * messenger. Each "isVpnActive" call runs a fresh check and answers with a boolean, and no state
 * is kept between calls.
 */
package com.daltenor.app.security

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Network security detection: VPN detection.
 *
 * Provides VPN status detection via MethodChannel for Dart-side monitoring.
 */
class NetworkSecurityHandler private constructor(private val context: Context) : MethodChannel.MethodCallHandler {

    companion object {
        private const val TAG = "NetworkSecurity"
        private const val CHANNEL = "com.daltenor.app/network"

        fun register(flutterEngine: FlutterEngine, context: Context) {
            // The application context keeps the handler from holding a shorter-lived Activity
            // context.
            val handler = NetworkSecurityHandler(context.applicationContext)
            MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                CHANNEL
            ).setMethodCallHandler(handler)
        }
    }

    /**
     * Detect if a VPN connection is currently active.
     * Uses ConnectivityManager to inspect the active network's transport type.
     */
    private fun isVpnActive(): Boolean {
        // Any failure, including a missing service, yields false rather than an error, so Dart
        // cannot tell "no VPN" from "could not check".
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false

            // On API 23 and up only the active network's transports are checked, so a VPN that is
            // not the default network reads false; older versions scan every network for a
            // connected VPN-type entry.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val activeNetwork = connectivityManager.activeNetwork ?: return false
                val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            } else {
                // Fallback for API < 23: check ConnectivityManager.TYPE_VPN
                @Suppress("DEPRECATION")
                connectivityManager.allNetworkInfo.any { networkInfo ->
                    @Suppress("DEPRECATION")
                    networkInfo.type == ConnectivityManager.TYPE_VPN && networkInfo.isConnected
                }
            }
        } catch (e: Exception) {
            false
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "isVpnActive" -> result.success(isVpnActive())
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            // isVpnActive never throws, so this only catches failures raised by the result calls
            // themselves.
            result.error("NETWORK_SECURITY_ERROR", e.message, null)
        }
    }
}
