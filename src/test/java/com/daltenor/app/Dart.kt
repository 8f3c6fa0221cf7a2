package com.daltenor.app

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** What the Dart side gets back from a method call. */
data class Reply(val value: Any? = null, val errorCode: String? = null, val notImplemented: Boolean = false) {
    override fun toString() = when {
        notImplemented -> "notImplemented"
        errorCode != null -> "error $errorCode: $value"
        else -> "success: $value"
    }
}

/**
 * Plays the Dart side: sends [method] on the channel com.daltenor.app/[name] and idles the main
 * looper until the reply comes.
 */
fun BinaryMessenger.call(name: String, method: String, arguments: Map<String, Any?>? = null): Reply {
    var reply: Reply? = null
    send("com.daltenor.app/$name", MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) { reply = Reply(result) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = Reply(errorMessage, errorCode) }
        override fun notImplemented() { reply = Reply(notImplemented = true) }
    })
    val deadline = System.currentTimeMillis() + 10_000
    while (reply == null && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (reply == null) Thread.sleep(5)
    }
    return reply ?: throw AssertionError("no reply to $name.$method")
}
