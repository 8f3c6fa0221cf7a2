/*
 * Keeps an in-memory, size-bounded buffer of formatted log lines that fills only while capture is
 * switched on, and returns the newest lines on request. Capture can be given a lifetime. Reads and
 * appends first check that lifetime, and once it has passed they switch capture off and empty the
 * buffer. Buffer and flag changes go through one lock. The flags are volatile, so they can be
 * checked without locking.
 */
package com.daltenor.app

import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

object NativeDebugLogBridge {
    /**
     * Once the deque grows past this, the oldest lines are dropped, so the deque holds at most 800
     * lines.
     */
    private const val MAX_ENTRIES = 800
    /**
     * Longer lines are cut to 4096 characters and then "..." is added, so a stored line can reach
     * 4099 characters.
     */
    private const val MAX_MESSAGE_LENGTH = 4096
    private val lock = Any()
    private val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private val entries = ArrayDeque<String>()

    @Volatile
    private var enabled = false

    @Volatile
    private var expiresAtMs = 0L

    fun setEnabled(enabled: Boolean, ttlMs: Long = 0L) {
        synchronized(lock) {
            this.enabled = enabled
            // A ttl of zero or less means no expiry. For example, ttlMs 60000 set at time T
            // expires at T+60000.
            this.expiresAtMs = if (enabled && ttlMs > 0L) System.currentTimeMillis() + ttlMs else 0L
            if (!enabled) {
                entries.clear()
            }
        }
    }

    fun clear() {
        synchronized(lock) {
            entries.clear()
        }
    }

    fun isCaptureEnabled(): Boolean {
        expireIfNeeded()
        return enabled
    }

    fun tail(limit: Int = 200): List<String> {
        expireIfNeeded()
        synchronized(lock) {
            if (!enabled || entries.isEmpty()) {
                return emptyList()
            }
            // A limit of zero or less still returns the single newest line.
            return entries.takeLast(limit.coerceAtLeast(1))
        }
    }

    fun d(tag: String, message: String) {
        append("D", tag, message, null)
    }

    fun i(tag: String, message: String) {
        append("I", tag, message, null)
    }

    fun w(tag: String, message: String, throwable: Throwable? = null) {
        append("W", tag, message, throwable)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        append("E", tag, message, throwable)
    }

    private fun append(level: String, tag: String, message: String, throwable: Throwable?) {
        expireIfNeeded()
        if (!enabled) {
            return
        }
        // The line is built outside the lock so the lock is held only for the short deque update
        // and the timestamp, as the shared formatter is not thread-safe.
        val timestamp = synchronized(lock) { formatter.format(Date()) }
        val body = buildString {
            append('[')
            append(timestamp)
            append("] [")
            append(level)
            append('/')
            append(tag)
            append("] ")
            append(message)
            if (throwable != null) {
                append('\n')
                append(throwable.formatThrowable())
            }
        }.let { line ->
            if (line.length <= MAX_MESSAGE_LENGTH) {
                line
            } else {
                line.take(MAX_MESSAGE_LENGTH) + "..."
            }
        }
        synchronized(lock) {
            // This is checked again under the lock because capture may have been switched off or
            // expired while the line was built, and either of those also empties the deque.
            if (!enabled) {
                return
            }
            entries.addLast(body)
            while (entries.size > MAX_ENTRIES) {
                entries.removeFirst()
            }
        }
    }

    private fun expireIfNeeded() {
        val now = System.currentTimeMillis()
        // The first check runs without the lock, so the usual no-expiry case takes no lock. It is
        // repeated inside because another thread may already have expired capture.
        if (enabled && expiresAtMs > 0L && now >= expiresAtMs) {
            synchronized(lock) {
                if (enabled && expiresAtMs > 0L && System.currentTimeMillis() >= expiresAtMs) {
                    enabled = false
                    expiresAtMs = 0L
                    entries.clear()
                }
            }
        }
    }

    /**
     * If printing the stack trace throws, the result falls back to the class name and the message.
     */
    private fun Throwable.formatThrowable(): String {
        return try {
            val writer = StringWriter()
            printStackTrace(PrintWriter(writer))
            writer.toString().trim()
        } catch (_: Exception) {
            "${javaClass.simpleName}: ${message ?: "unknown error"}"
        }
    }

    /**
     * Walks from the oldest item and copies those at index size-count or later. For example, size
     * 5 and count 2 give start 3, which yields the last two items in order.
     */
    private fun <T> ArrayDeque<T>.takeLast(count: Int): List<T> {
        val result = ArrayList<T>(count.coerceAtMost(size))
        val start = (size - count).coerceAtLeast(0)
        var index = 0
        for (item in this) {
            if (index >= start) {
                result.add(item)
            }
            index++
        }
        return result
    }
}
