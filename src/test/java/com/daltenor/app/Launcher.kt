package com.daltenor.app

import android.content.Intent
import com.jalvirix.app.RustCore
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start command (see README): builds MainActivity under Robolectric and plays the Dart side.
 * Each call in -Dcalls, "name.method key=value ..." separated by ';', goes to the channel
 * com.daltenor.app/name through the engine's messenger, and its reply is printed. With
 * -Dvpn.config=FILE it also starts RelayVpnService on that config, prints the core's state and
 * stops the service.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        for (spec in System.getProperty("calls").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val words = spec.split(Regex("\\s+"))
            val arguments = words.drop(1).associate { it.substringBefore('=') to it.substringAfter('=') }
            val reply = messenger.call(words[0].substringBefore('.'), words[0].substringAfter('.'), arguments)
            println("$spec -> $reply")
        }
        val config = System.getProperty("vpn.config") ?: return
        val intent = Intent(activity, RelayVpnService::class.java)
            .putExtra(RelayVpnService.EXTRA_CONFIG, File(config).readText())
        val service = Robolectric.buildService(RelayVpnService::class.java, intent).create().startCommand(0, 1)
        println("vpn running: ${RelayVpnService.isVpnRunning()}, core running: ${RustCore.isRunning()}")
        println("runtime status: ${RustCore.queryRuntimeStatus()}")
        println("last error: ${RustCore.lastError()}")
        service.destroy()
        println("stopped; core running: ${RustCore.isRunning()}")
    }
}
