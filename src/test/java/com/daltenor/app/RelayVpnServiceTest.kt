/*
 * Starts RelayVpnService with config strings and checks how the service, the core and the sentinel
 * file in filesDir relate. The sentinel exists only while the core runs. A bad or missing config
 * makes the service stop itself with a logged reason. A sentinel left by a run that never stopped
 * becomes a native-crash report at the next MainActivity start.
 */
package com.daltenor.app

import android.content.Intent
import com.jalvirix.app.RustCore
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RelayVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sentinel = File(app.filesDir, "rust_core_running.sentinel")

    /**
     * create() then startCommand() mirrors the system's onCreate then onStartCommand, so the
     * instance is set before the core starts.
     */
    private fun startVpn(config: String?) = Robolectric.buildService(
        RelayVpnService::class.java,
        Intent(app, RelayVpnService::class.java).putExtra(RelayVpnService.EXTRA_CONFIG, config),
    ).create().startCommand(0, 1)

    @After
    fun off() = NativeDebugLogBridge.setEnabled(false)

    @Test
    fun theCoreRunsWhileTheServiceRuns() {
        val service = startVpn("""{"outbounds": []}""")
        assertTrue(sentinel.exists())
        assertTrue(RelayVpnService.isVpnRunning())
        assertTrue(RustCore.isRunning())

        service.destroy()
        assertFalse(sentinel.exists())
        assertFalse(RelayVpnService.isVpnRunning())
        assertFalse(RustCore.isRunning())
    }

    @Test
    fun theServiceStopsItselfWhenTheCoreCannotRun() {
        NativeDebugLogBridge.setEnabled(true)
        val refused = startVpn("not json")
        assertTrue(shadowOf(refused.get()).isStoppedBySelf)
        assertFalse(RustCore.isRunning())
        // The core answers -2 with this message for a config that is not a JSON object, and fail()
        // logs it.
        assertTrue(NativeDebugLogBridge.tail().any { it.endsWith("start -> -2: config is not a JSON object") })
        refused.destroy()
        assertFalse(sentinel.exists())

        val missing = startVpn(null)
        assertTrue(shadowOf(missing.get()).isStoppedBySelf)
        assertTrue(NativeDebugLogBridge.tail().last().endsWith("no core config in the intent"))
        missing.destroy()
    }

    @Test
    fun aLaunchAfterOneThatDiedWithTheCoreRunningReportsANativeCrash() {
        // The service is left running, so its sentinel stays and looks like a launch that died
        // with the core up.
        val service = startVpn("""{"outbounds": []}""")
        val startedAt = sentinel.lastModified()
        // A panic file given the sentinel's modification time is expected among the report's
        // listed files.
        File(app.filesDir, "nfx_crash").apply { mkdirs() }.resolve("rust-panic-1.txt")
            .apply { writeText("panic") }.setLastModified(startedAt)
        // Leaves a known last error in the core for the report's hints to include.
        assertEquals(-2, RustCore.hydraSubscribe("broken"))

        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertFalse(sentinel.exists())
        val report = JSONObject(File(app.filesDir, "native_crash_logs/crash_$startedAt.json").readText())
        assertEquals("native_signal_suspected", report.getString("crash_type"))
        // The file name keeps the sentinel's milliseconds, while the report's timestamp is in
        // whole seconds.
        assertEquals(startedAt / 1000, report.getLong("timestamp"))
        val hints = report.getString("stack_trace")
        assertTrue(hints.contains("Files: rust-panic-1.txt"))
        assertTrue(hints.contains("[Last Rust error: subscription is not a JSON object with an outbounds list]"))
        assertTrue(report.has("memory_max_mb") && report.has("sentinel_memory_max_mb"))
        service.destroy()
    }
}
