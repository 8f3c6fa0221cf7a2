package com.daltenor.app.security

import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.database.Cursor
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.Display
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Screen capture and recording detection handler.
 *
 * Provides two detection mechanisms via MethodChannel:
 * 1. MediaProjection/virtual display detection — checks DisplayManager for
 *    private or presentation displays indicating active screen recording or casting
 * 2. Screenshot detection — monitors MediaStore ContentObserver for new screenshots
 */
class ScreenCaptureHandler private constructor(private val context: Context) : MethodChannel.MethodCallHandler {

    companion object {
        private const val TAG = "ScreenCapture"
        private const val CHANNEL = "com.daltenor.app/screen_capture"

        /** How long after a screenshot event to consider it "recent" (5 seconds) */
        private const val SCREENSHOT_DETECTION_WINDOW_MS = 5000L

        fun register(flutterEngine: FlutterEngine, context: Context) {
            // Dispose the previous instance first; otherwise its observer stays registered when
            // the engine registers again.
            handlerInstance?.dispose()
            val handler = ScreenCaptureHandler(context.applicationContext)
            handlerInstance = handler
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
                .setMethodCallHandler(handler)
        }

        /**
         * Volatile so getInstance on another thread sees the instance most recently set by
         * register.
         */
        @Volatile
        private var handlerInstance: ScreenCaptureHandler? = null

        fun getInstance(): ScreenCaptureHandler? = handlerInstance
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var screenshotObserver: ContentObserver? = null
    /**
     * Zero means no screenshot seen yet; against the current wall-clock time the difference far
     * exceeds the window, so hasRecentScreenshot starts false.
     */
    private var lastScreenshotTime: Long = 0L

    /**
     * The permission is checked only here, so a permission granted later takes effect only when
     * register builds a new instance.
     */
    init {
        // Initialize screenshot detection
        registerScreenshotObserver()
    }

    // ==================== Detection 1: MediaProjection / Virtual Display ====================

    /**
     * Detection 1: Check if a MediaProjection (screen recording) session is active.
     *
     * Checks DisplayManager for private displays whose name suggests a virtual,
     * recording or casting display, and for presentation displays that are not
     * HDMI/external.
     *
     * Returns true if a display indicating screen capture is detected.
     */
    private fun isMediaProjectionActive(): Boolean {
        return try {
            val displayManager = context.getSystemService(Context.DISPLAY_SERVICE)
                as? DisplayManager ?: return false

            val displays = displayManager.displays
            for (display in displays) {
                val flags = display.flags
                if (flags and Display.FLAG_PRIVATE != 0) {
                    // Private displays are commonly created by screen recording apps
                    val displayName = display.name?.lowercase() ?: ""
                    if (displayName.contains("virtual") ||
                        displayName.contains("screen") ||
                        displayName.contains("record") ||
                        displayName.contains("cast") ||
                        displayName.contains("mirror")
                    ) {
                        return true
                    }
                }

                if (flags and Display.FLAG_PRESENTATION != 0) {
                    // Non-HDMI, non-external presentation display might be MediaProjection
                    val displayName = display.name?.lowercase() ?: ""
                    // Any presentation display whose name lacks "hdmi" and "external" counts as
                    // capture, so other external screens with different names also return true.
                    if (!displayName.contains("hdmi") && !displayName.contains("external")) {
                        return true
                    }
                }
            }

            false
        } catch (e: Exception) {
            false
        }
    }

    // ==================== Detection 2: Screenshot Detection ====================

    /**
     * Detection 2: Check if a screenshot was recently captured.
     *
     * Uses MediaStore ContentObserver to detect new images whose path or name
     * contains "screenshot", "screen_shot", "screencapture" or "screen_capture"
     * (case-insensitive).
     *
     * Returns true if a screenshot has been detected within [SCREENSHOT_DETECTION_WINDOW_MS].
     */
    private fun hasRecentScreenshot(): Boolean {
        return try {
            val currentTime = System.currentTimeMillis()
            // Example: a screenshot seen at 10,000 ms gives true for queries up to 14,999 ms and
            // false from 15,000 ms. If the clock moves backwards the difference goes negative and
            // stays true.
            currentTime - lastScreenshotTime < SCREENSHOT_DETECTION_WINDOW_MS
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Register a ContentObserver on MediaStore.Images.Media.EXTERNAL_CONTENT_URI
     * to detect new images that may be screenshots.
     */
    private fun registerScreenshotObserver() {
        try {
            val hasPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.checkSelfPermission(android.Manifest.permission.READ_MEDIA_IMAGES) ==
                    PackageManager.PERMISSION_GRANTED
            } else {
                context.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED
            }
            if (!hasPermission) {
                // No read permission, skip screenshot detection
                return
            }

            // Callbacks run on the main looper via mainHandler, so lastScreenshotTime is written
            // on the main thread.
            screenshotObserver = object : ContentObserver(mainHandler) {
                override fun onChange(selfChange: Boolean, uri: Uri?) {
                    super.onChange(selfChange, uri)
                    try {
                        // A notification without a URI names no item to query, so it is ignored.
                        if (uri != null) {
                            checkIfScreenshot(uri)
                        }
                    } catch (e: Exception) {
                    }
                }
            }

            // Descendant notifications are enabled so changes to individual image URIs under the
            // collection are delivered.
            context.contentResolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true,
                screenshotObserver!!
            )
        } catch (e: Exception) {
        }
    }

    /**
     * Check if a MediaStore URI corresponds to a screenshot image.
     * Examines the media's file path/name for screenshot patterns.
     */
    private fun checkIfScreenshot(uri: Uri) {
        try {
            // RELATIVE_PATH exists only from API 29; older versions read the full file path from
            // DATA instead.
            val projection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                arrayOf(
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.RELATIVE_PATH
                )
            } else {
                @Suppress("DEPRECATION")
                arrayOf(MediaStore.Images.Media.DATA)
            }

            val cursor: Cursor? = context.contentResolver.query(
                uri, projection, null, null, null
            )

            // The cursor is closed by use; an empty result, such as for an item already deleted,
            // leaves the timestamp unchanged.
            cursor?.use { c ->
                if (!c.moveToFirst()) return

                val displayName: String
                val pathInfo: String

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val nameIndex = c.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                    displayName = c.getString(nameIndex) ?: ""
                    val pathIndex = c.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH)
                    pathInfo = c.getString(pathIndex) ?: ""
                } else {
                    @Suppress("DEPRECATION")
                    val dataIndex = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                    @Suppress("DEPRECATION")
                    pathInfo = c.getString(dataIndex) ?: ""
                    // Before API 29 the full path serves as both name and path, so both sets of
                    // checks test the same string.
                    displayName = pathInfo
                }

                // Check for screenshot patterns in the filename or path
                val lowerName = displayName.lowercase()
                val lowerPath = pathInfo.lowercase()
                if (lowerName.contains("screenshot") ||
                    lowerName.contains("screen_shot") ||
                    lowerName.contains("screencapture") ||
                    lowerName.contains("screen_capture") ||
                    lowerPath.contains("screenshot") ||
                    lowerPath.contains("screen_shot") ||
                    lowerPath.contains("screencapture") ||
                    lowerPath.contains("screen_capture")
                ) {
                    // The time recorded is when the change was observed, not when the image was
                    // created, and an update to an existing matching image also refreshes it.
                    lastScreenshotTime = System.currentTimeMillis()
                }
            }
        } catch (e: SecurityException) {
        } catch (e: Exception) {
        }
    }

    /**
     * Unregister the screenshot ContentObserver.
     */
    fun dispose() {
        try {
            // Clearing the field makes repeated dispose calls do nothing.
            screenshotObserver?.let {
                context.contentResolver.unregisterContentObserver(it)
                screenshotObserver = null
            }
        } catch (e: Exception) {
        }
    }

    // ==================== MethodChannel Handler ====================

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "isMediaProjectionActive" -> {
                    result.success(isMediaProjectionActive())
                }
                "hasRecentScreenshot" -> {
                    result.success(hasRecentScreenshot())
                }
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            // The message may be null when the exception carries none.
            result.error("SCREEN_CAPTURE_ERROR", e.message, null)
        }
    }
}
