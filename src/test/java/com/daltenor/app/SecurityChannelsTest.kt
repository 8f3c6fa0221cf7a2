/*
 * Calls each security method channel through the engine's messenger after starting MainActivity.
 * Robolectric shadows of system properties, the package manager, connectivity, displays and the
 * media store flip each check from false to true. Each channel answers notImplemented for a method
 * that another channel implements.
 */
package com.daltenor.app

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.hardware.display.DisplayManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.Display
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class SecurityChannelsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Tests that change the APK path, permissions or media provider do so before calling this.
     */
    private fun startApp() =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor.binaryMessenger

    @Test
    fun antiDebugAnswersItsChecksAndNothingElse() {
        val dart = startApp()
        for (method in listOf("isDebuggerConnected", "isXposedInstalled", "isCydiaPresent", "isJailbroken")) {
            // The method name is the assertion message, so a failure names the check that answered
            // true.
            assertEquals(method, Reply(false), dart.call("anti_debug", method))
        }
        assertEquals(Reply(notImplemented = true), dart.call("anti_debug", "getProcessInfo"))

        // An unlocked verified-boot state in this property is enough for isMagiskPresent to answer
        // true.
        ShadowSystemProperties.override("ro.boot.vbmeta.device_state", "UNLOCKED")
        assertEquals(Reply(true), dart.call("anti_debug", "isMagiskPresent"))
    }

    @Test
    fun antiTamperingChecksTheApkItsInstallerAndFiles() {
        val apk = File(app.filesDir, "base.apk")
        // A minimal APK holds one classes.dex entry of three bytes; its digests are the expected
        // values below.
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("classes.dex"))
            it.write("abc".toByteArray())
        }
        // Pointing sourceDir at the zip makes the handler read it as the app's own APK.
        app.applicationInfo.sourceDir = apk.path
        val dart = startApp()

        val dex = mapOf(
            "md5" to "900150983cd24fb0d6963f7d28e17f72",
            "sha256" to "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
        )
        assertEquals(Reply(dex), dart.call("anti_tampering", "getDexChecksum"))
        assertEquals(Reply(false), dart.call("anti_tampering", "isDebuggableAPK"))
        // Only the absence of an error is checked; the signature value is not compared.
        assertNull(dart.call("anti_tampering", "getAppSignature").errorCode)

        assertEquals(Reply(false), dart.call("anti_tampering", "isInstalledFromPlayStore"))
        // Recording the Play Store package as the installer flips the answer to true.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, "com.android.vending")
        assertEquals(Reply(true), dart.call("anti_tampering", "isInstalledFromPlayStore"))

        val permissions = dart.call("anti_tampering", "getFilePermissions", mapOf("path" to apk.path)).value as Map<*, *>
        // Masking with 0xF000 keeps the file-type bits, which are 0x8000 for a regular file.
        assertEquals("a regular file", 0x8000, (permissions["mode"] as Int) and 0xF000)
        // Without a path argument, the handler answers with error code INVALID_ARGS.
        assertEquals("INVALID_ARGS", dart.call("anti_tampering", "getFilePermissions").errorCode)
        assertEquals(Reply(notImplemented = true), dart.call("anti_tampering", "isDebuggerConnected"))
    }

    @Test
    fun networkSeesAVpnOnTheActiveNetworkOnly() {
        val dart = startApp()
        assertEquals(Reply(false), dart.call("network", "isVpnActive"))

        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val vpn = ShadowNetworkCapabilities.newInstance()
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        // VPN transport is set on the capabilities of the active network, the network this check
        // reads.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, vpn)
        assertEquals(Reply(true), dart.call("network", "isVpnActive"))
    }

    @Test
    fun screenCaptureSeesARecordingDisplay() {
        val dart = startApp()
        assertEquals(Reply(false), dart.call("screen_capture", "isMediaProjectionActive"))

        val display = app.getSystemService(DisplayManager::class.java)!!.getDisplay(ShadowDisplayManager.addDisplay(""))
        shadowOf(display).setName("Screen Recorder")
        // A recorder-like display name alone is not enough; the private display flag is also
        // needed.
        assertEquals(Reply(false), dart.call("screen_capture", "isMediaProjectionActive"))
        shadowOf(display).setFlags(Display.FLAG_PRIVATE)
        assertEquals(Reply(true), dart.call("screen_capture", "isMediaProjectionActive"))
    }

    @Test
    fun screenCaptureSeesAScreenshotThatReachesTheMediaStore() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        Robolectric.setupContentProvider(MediaRows::class.java, MediaStore.AUTHORITY)
        val dart = startApp()

        addImage("IMG_0001.jpg", "DCIM/Camera/")
        assertEquals(Reply(false), dart.call("screen_capture", "hasRecentScreenshot"))
        // Only this insert, named and placed like a screenshot, makes the check true; the camera
        // photo before it does not.
        addImage("Screenshot_20261217-101500.png", "Pictures/Screenshots/")
        assertEquals(Reply(true), dart.call("screen_capture", "hasRecentScreenshot"))
    }

    private fun addImage(name: String, path: String) {
        app.contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.RELATIVE_PATH, path)
            },
        )
        // Idling the main looper delivers the change notification to the observer before the next
        // call.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A small media provider: it keeps the inserted image rows and notifies their URIs. */
    class MediaRows : ContentProvider() {
        private val rows = mutableListOf<ContentValues>()

        override fun onCreate() = true

        override fun insert(uri: Uri, values: ContentValues?): Uri {
            rows += values!!
            val row = ContentUris.withAppendedId(uri, rows.size.toLong())
            // The screenshot observer learns of each insert through this notification.
            context!!.contentResolver.notifyChange(row, null)
            return row
        }

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(projection).apply {
                val row = rows[ContentUris.parseId(uri).toInt() - 1]
                // Each requested column is read as a string from the stored values; a column never
                // inserted yields null.
                addRow(projection!!.map { row.getAsString(it) })
            }

        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
