/*
 * Tests RustCore's native entry points against the loaded library. Each test loads and initialises
 * it with the app's files directory. @After detaches any TUN, stops a running core and turns off
 * file and capture logging, so state does not carry between tests. Calls return 0 on success and
 * distinct negative codes on failure, and lastError() gives the text.
 */
package com.jalvirix.app

import com.daltenor.app.NativeDebugLogBridge
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RustCoreTest {
    private val dataDir = RuntimeEnvironment.getApplication().filesDir
    private val config = """{"outbounds": [{"type": "direct"}]}"""

    @Before
    fun initCore() {
        assertTrue(RustCore.loadLibrary())
        assertEquals(0, RustCore.init(dataDir.path))
    }

    @After
    fun stopCore() {
        RustCore.tunStop()
        if (RustCore.isRunning()) RustCore.stop()
        RustCore.setFileLogEnabled(false)
        NativeDebugLogBridge.setEnabled(false)
    }

    /**
     * Parsed fresh on each call, so each assertion sees the core's current state.
     */
    private fun status() = JSONObject(RustCore.queryRuntimeStatus()!!)

    @Test
    fun theCoreStartsStopsAndReportsItsStatus() {
        // Enabled before start, so nfxcore.log gets lines for both nativeStart and nativeStop.
        assertTrue(RustCore.setFileLogEnabled(true))
        assertEquals(0, RustCore.start(config))
        assertTrue(RustCore.isRunning())
        assertTrue(status().getBoolean("running"))
        assertEquals(dataDir.path, status().getString("data_dir"))
        assertFalse(status().getBoolean("tun_attached"))
        assertTrue(JSONObject(RustCore.queryCapabilities()!!).getBoolean("stand_in"))

        assertEquals(0, RustCore.stop())
        assertFalse(RustCore.isRunning())
        val log = File(dataDir, "nfxcore.log").readLines()
        assertTrue(log.any { it.endsWith("nativeStart") } && log.any { it.endsWith("nativeStop") })
    }

    @Test
    fun coreFailuresGiveANegativeCodeAndTheLastError() {
        // "[]" is valid JSON but not an object. The broken object text after it also fails with
        // -2.
        assertEquals(-2, RustCore.start("[]"))
        assertEquals("config is not a JSON object", RustCore.lastError())
        assertEquals(-2, RustCore.start("""{"a": }"""))
        assertFalse(RustCore.isRunning())
        // With the core stopped, stop returns -1 and attaching a TUN returns -2.
        assertEquals(-1, RustCore.stop())
        assertEquals("core not running", RustCore.lastError())
        assertEquals(-2, RustCore.tunStartWithFd(0))

        // init returns -1 for a missing directory, with its path in the error, and -2 for a path
        // that is a regular file.
        assertEquals(-1, RustCore.init(File(dataDir, "missing").path))
        assertTrue(RustCore.lastError()!!.contains("missing"))
        val file = File(dataDir, "file").apply { writeText("") }
        assertEquals(-2, RustCore.init(file.path))
    }

    @Test
    fun subscribedOutboundsAreSwitchedRoundRobin() {
        // A bare array is refused with -2. An object's outbounds list returns the number
        // subscribed.
        assertEquals(-2, RustCore.hydraSubscribe("""[{"tag": "a"}]"""))
        assertEquals(2, RustCore.hydraSubscribe("""{"outbounds": [{"tag": "a"}, {"tag": "b"}]}"""))
        // With two outbounds, switching goes from 0 to 1 and wraps back to 0, counting two
        // switches.
        assertEquals(1, RustCore.hydraSwitch())
        assertEquals(0, RustCore.hydraSwitch())
        val status = JSONObject(RustCore.queryHydraStatus()!!)
        assertEquals(2, status.getInt("count"))
        assertEquals(0, status.getInt("current"))
        assertEquals(2, status.getInt("switches"))
        assertEquals("a", status.getJSONObject("outbound").getString("tag"))

        // An empty list is accepted with count 0. A switch then has nothing to pick and returns
        // -1.
        assertEquals(0, RustCore.hydraSubscribe("""{"outbounds": []}"""))
        assertEquals(-1, RustCore.hydraSwitch())
    }

    @Test
    fun packetsOnTheTunAreEchoedAndCounted() {
        assertEquals(0, RustCore.start(config))
        // A connected Unix-domain socket pair acts as the TUN. The core gets the accepted end's
        // descriptor, while the other end writes and reads packets.
        val address = UnixDomainSocketAddress.of(Files.createTempDirectory("tun").resolve("tun"))
        ServerSocketChannel.open(StandardProtocolFamily.UNIX).use { server ->
            server.bind(address)
            SocketChannel.open(address).use { app ->
                server.accept().use { tun ->
                    val fd = tun.javaClass.getDeclaredMethod("getFDVal").apply { isAccessible = true }.invoke(tun) as Int
                    assertEquals(0, RustCore.tunStartWithFd(fd))
                    assertTrue(status().getBoolean("tun_attached"))

                    val packet = ByteArray(100) { it.toByte() }
                    app.write(ByteBuffer.wrap(packet))
                    val echo = ByteBuffer.allocate(packet.size)
                    while (echo.hasRemaining()) app.read(echo)
                    assertArrayEquals(packet, echo.array())
                    // The counters can lag the echoed bytes, so the test waits up to about one
                    // second for the download count to reach 100.
                    repeat(100) { if (RustCore.queryDownload() < 100) Thread.sleep(10) }
                    assertEquals(100L, RustCore.queryUpload())
                    assertEquals(100L, RustCore.queryDownload())

                    RustCore.tunStop()
                    assertFalse(status().getBoolean("tun_attached"))
                }
            }
        }
        // An unopened descriptor number gives -3, distinct from the -2 given when no core runs.
        assertEquals(-3, RustCore.tunStartWithFd(Int.MAX_VALUE))
    }

    @Test
    fun latencyIsTheConnectTimeToTheOutboundsServer() {
        NativeDebugLogBridge.setEnabled(true)
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
            val host = server.inetAddress.hostAddress
            val outbound = """{"type": "vless", "server": "$host", "server_port": ${server.localPort}}"""
            // The connect to a local listener must fit within the 2000 ms timeout. The capture log
            // then shows the socket passed to protectSocket with result 0.
            assertTrue(RustCore.testNodeLatency(outbound, 2000) in 0L..2000L)
            assertTrue(NativeDebugLogBridge.tail().any { it.contains("protectSocket fd=") && it.endsWith("result=0") })

            val result = JSONObject(RustCore.testNodeLatencyEx(outbound, 2000))
            assertTrue(result.getBoolean("ok"))
            // Without the cold fallback, the returned value equals the warm measurement.
            assertEquals(result.getLong("warm_ms"), result.getLong("returned_ms"))
            assertTrue(result.getLong("cold_ms") >= 0)
            assertEquals("$host:${server.localPort}", result.getString("target"))
            assertFalse(result.getBoolean("used_cold_fallback"))
        }
    }

    @Test
    fun latencyFailuresHaveDistinctCodes() {
        val loopback = InetAddress.getLoopbackAddress().hostAddress
        fun outbound(port: Int) = """{"server": "$loopback", "server_port": $port}"""
        // An outbound without a server gives -1.
        assertEquals(-1L, RustCore.testNodeLatency("""{"server_port": 443}""", 500))

        // Binding and then closing a listener leaves a port that refuses connections. That gives
        // -2 and an error ending in "refused".
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertEquals(-2L, RustCore.testNodeLatency(outbound(closedPort), 500))
        assertTrue(RustCore.lastError()!!.endsWith("refused"))
        val refused = JSONObject(RustCore.testNodeLatencyEx(outbound(closedPort), 500))
        assertFalse(refused.getBoolean("ok"))
        assertEquals(-2L, refused.getLong("cold_ms"))
        assertTrue(refused.isNull("warm_ms"))

        // A listener whose accept queue is full drops further connection attempts unanswered.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val queued = (1..3).map {
                Socket().apply { runCatching { connect(InetSocketAddress(server.inetAddress, server.localPort), 200) } }
            }
            // With the queue filled by the sockets above, the core's connect gets no answer and
            // times out after 300 ms, giving -3.
            assertEquals(-3L, RustCore.testNodeLatency(outbound(server.localPort), 300))
            queued.forEach { it.close() }
        }
    }
}
