/*
 * Drives the crash handler that MainActivity installs. Each test throws on a fresh thread and
 * inspects the JSON files under native_crash_logs. The test's own default handler, set before the
 * activity is built, records what the crash handler hands on, which shows it chains to the
 * previous handler.
 */
package com.daltenor.app

import java.io.File
import java.io.IOException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashCaptureTest {
    private val app = RuntimeEnvironment.getApplication()
    private val crashDir get() = File(app.filesDir, "native_crash_logs")
    private val handedOn = mutableListOf<Throwable>()
    private val previous = Thread.getDefaultUncaughtExceptionHandler()

    @Before
    fun startApp() {
        Thread.setDefaultUncaughtExceptionHandler { _, error -> handedOn += error }
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(previous)

    /**
     * Joining waits for the thread to finish, including its uncaught-exception handling, before
     * the assertions run.
     */
    private fun crash(error: Throwable) = Thread { throw error }.run {
        start()
        join()
    }

    @Test
    fun anUncaughtExceptionIsWrittenSanitizedAndHandedOn() {
        // The message and the cause both hold sensitive values. Each value must come out of the
        // report as a placeholder.
        val error = IllegalStateException("login of ann@example.com with token=abc123 from 10.1.2.3", IOException("secret: hunter2"))
        crash(error)

        assertEquals(listOf<Throwable>(error), handedOn)
        val file = crashDir.listFiles()!!.single()
        // Thirteen digits hold the write time in milliseconds.
        assertTrue(file.name.matches(Regex("crash_\\d{13}\\.json")))
        val report = JSONObject(file.readText())
        assertEquals("native_uncaught_exception", report.getString("crash_type"))
        assertEquals("login of <EMAIL> with <REDACTED> from <IP>", report.getString("error_message"))
        assertEquals("java.io.IOException: <REDACTED>", report.getString("cause_chain"))
        assertFalse(report.getString("stack_trace").contains("abc123"))
        assertFalse(report.getBoolean("vpn_connected"))
    }

    @Test
    fun aRecreatedActivityStillWritesOneFileAndHandsOnOnce() {
        // A second activity is recreated, so install runs several times. One handed-on error and
        // one file show that the handlers did not stack.
        Robolectric.buildActivity(MainActivity::class.java).setup().recreate()
        val error = RuntimeException("after rotation")
        crash(error)

        assertEquals(listOf<Throwable>(error), handedOn)
        assertEquals(1, crashDir.list()!!.size)
    }

    @Test
    fun atMostTenCrashFilesAreKeptTheOldestGoFirst() {
        // Twelve files with modification times 1 s to 12 s. With the new crash there are 13, and
        // keeping ten removes crash_1 to crash_3, the oldest.
        for (i in 1..12) File(crashDir, "crash_$i.json").apply { writeText("{}") }.setLastModified(i * 1000L)
        crash(RuntimeException("boom"))

        val names = crashDir.list()!!.toSet()
        assertEquals(10, names.size)
        assertFalse("crash_3.json" in names)
        assertTrue("crash_4.json" in names)
    }

    @Test
    fun crashLogsAreReadOldestFirstAndDeletedByTheirMillisecondName() {
        crash(RuntimeException("first"))
        // The pause keeps the two millisecond names and modification times apart.
        Thread.sleep(20)
        crash(RuntimeException("second"))

        val logs = NativeCrashHandler.readPendingCrashLogs(app).map { JSONObject(it).getString("error_message") }
        assertEquals(listOf("first", "second"), logs)
        val first = crashDir.listFiles()!!.minByOrNull { it.lastModified() }!!
        val millis = first.name.removePrefix("crash_").removeSuffix(".json").toLong()
        assertTrue(NativeCrashHandler.deleteCrashLog(app, millis))
        assertFalse(NativeCrashHandler.deleteCrashLog(app, millis))
        assertEquals(1, NativeCrashHandler.readPendingCrashLogs(app).size)

        NativeCrashHandler.deleteAllCrashLogs(app)
        assertTrue(NativeCrashHandler.readPendingCrashLogs(app).isEmpty())
    }
}
