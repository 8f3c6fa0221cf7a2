package com.daltenor.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start command (see README): builds MainActivity under Robolectric and plays the Dart side.
 * Each call in -Dcalls, "name.method key=value ..." separated by ';', goes to the channel
 * com.daltenor.app/name through the engine's messenger, and its reply is printed.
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
    }
}
