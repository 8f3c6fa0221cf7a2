/*
 * Starts MainActivity under Robolectric and checks several things. Each of the four security
 * channels answers over the engine's messenger, and an unregistered channel gets notImplemented.
 * Destroying the activity leaves no observer on the images collection.
 */
package com.daltenor.app

import android.Manifest
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startRegistersTheFourChannelsAndDestroyDisposesTheScreenshotObserver() {
        val app = RuntimeEnvironment.getApplication()
        // Granted before setup, which is when the handlers are registered.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dart = controller.get().flutterEngine!!.dartExecutor.binaryMessenger

        assertEquals(Reply(false), dart.call("anti_debug", "isJailbroken"))
        assertEquals("com.daltenor.app", (dart.call("anti_tampering", "getProcessInfo").value as Map<*, *>)["packageName"])
        assertEquals(Reply(false), dart.call("network", "isVpnActive"))
        assertEquals(Reply(false), dart.call("screen_capture", "hasRecentScreenshot"))
        // A channel with no handler still gets a notImplemented reply. Without a reply, call()
        // would fail after its ten-second wait.
        assertEquals(Reply(notImplemented = true), dart.call("unknown", "anything"))

        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        assertEquals(1, shadowOf(app.contentResolver).getContentObservers(images).size)
        controller.destroy()
        assertTrue(shadowOf(app.contentResolver).getContentObservers(images).isEmpty())
    }
}
