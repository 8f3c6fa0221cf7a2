/*
 * Checks the in-memory log capture. Lines are kept only while capture is enabled, oldest first,
 * with a timestamp and a level/tag prefix. Long messages are cut and the buffer is bounded. After
 * a time limit, capture turns off and drops its lines. @After disables capture, so the shared
 * buffer does not carry into other tests.
 */
package com.daltenor.app

import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NativeDebugLogBridgeTest {

    @After
    fun off() = NativeDebugLogBridge.setEnabled(false)

    @Test
    fun capturedLinesComeBackOldestFirstUntilCleared() {
        NativeDebugLogBridge.d("T", "dropped while capture is off")
        NativeDebugLogBridge.setEnabled(true)
        NativeDebugLogBridge.d("T", "one")
        NativeDebugLogBridge.i("T", "two")
        NativeDebugLogBridge.w("T", "three", IOException("io"))
        NativeDebugLogBridge.e("T", "x".repeat(5000))

        val lines = NativeDebugLogBridge.tail()
        assertEquals(4, lines.size)
        assertTrue(lines[0].matches(Regex("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}] \\[D/T] one")))
        assertTrue(lines[1].endsWith("[I/T] two"))
        assertTrue(lines[2].contains("[W/T] three\njava.io.IOException: io"))
        // The 5000-character message is stored as 4096 characters plus "...", giving 4099 in all.
        assertEquals(4096 + "...".length, lines[3].length)
        assertEquals(lines.takeLast(2), NativeDebugLogBridge.tail(2))
        // tail(0) returns the last line, as tail(1) would, rather than an empty list.
        assertEquals(lines.takeLast(1), NativeDebugLogBridge.tail(0))

        NativeDebugLogBridge.clear()
        assertTrue(NativeDebugLogBridge.tail().isEmpty())
        assertTrue(NativeDebugLogBridge.isCaptureEnabled())
    }

    @Test
    fun captureEndsWithItsTtlAndDropsItsLines() {
        NativeDebugLogBridge.setEnabled(true, ttlMs = 300)
        NativeDebugLogBridge.d("T", "one")
        assertTrue(NativeDebugLogBridge.isCaptureEnabled())
        Thread.sleep(400)
        assertFalse(NativeDebugLogBridge.isCaptureEnabled())
        // Re-enabling after expiry shows that the line logged earlier was discarded.
        NativeDebugLogBridge.setEnabled(true)
        assertTrue(NativeDebugLogBridge.tail().isEmpty())
    }

    @Test
    fun theBufferKeepsTheNewest800Lines() {
        NativeDebugLogBridge.setEnabled(true)
        repeat(900) { NativeDebugLogBridge.d("T", "line $it") }
        val lines = NativeDebugLogBridge.tail(1000)
        assertEquals(800, lines.size)
        assertTrue(lines.first().endsWith("line 100"))
    }
}
