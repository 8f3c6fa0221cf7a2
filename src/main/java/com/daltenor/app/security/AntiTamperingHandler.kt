package com.daltenor.app.security

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.system.ErrnoException
import android.system.Os
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.MessageDigest
import java.util.zip.ZipFile

/**
 * Anti-Tampering Handler — native-level integrity checks exposed to Flutter.
 *
 * Features:
 *   1. APK signature extraction        (SHA-256 of the signing certificate)
 *   2. DEX checksum calculation        (detect patching of classes.dex)
 *   3. File permission checking        (detect chmod tampering)
 *   4. Process info                    (uid, pid, package name)
 *   5. Debuggable flag detection       (detect android:debuggable="true" APK)
 *   6. Install source verification     (detect sideloading)
 */
class AntiTamperingHandler private constructor(private val context: Context) :
    MethodChannel.MethodCallHandler {

    companion object {
        private const val TAG = "AntiTampering"
        private const val CHANNEL = "com.daltenor.app/anti_tampering"

        fun register(flutterEngine: FlutterEngine, context: Context) {
            val handler = AntiTamperingHandler(context.applicationContext)
            MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                CHANNEL
            ).setMethodCallHandler(handler)
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                // Return SHA-256 hash of the app's signing certificate.
                // A re-signed APK yields a different hash.
                "getAppSignature" -> result.success(getAppSignature())

                // Return MD5 and SHA-256 of classes.dex (main dex file).
                // A patched DEX would have a different checksum.
                "getDexChecksum" -> {
                    // Run on background thread to avoid blocking, reply on the main thread
                    Thread {
                        try {
                            val dexChecksum = getDexChecksum()
                            // The Result must be answered on the main thread, so both success and
                            // error are posted to the main looper; each call gets exactly one
                            // reply.
                            Handler(Looper.getMainLooper()).post { result.success(dexChecksum) }
                        } catch (e: Exception) {
                            Handler(Looper.getMainLooper()).post { result.error("DEX_CHECKSUM_ERROR", e.message, null) }
                        }
                    }.start()
                }

                // Check if APK is marked as debuggable — should be false in production.
                // Debuggable APKs allow JDWP connections which makes debugging trivial.
                "isDebuggableAPK" -> result.success(isDebuggableAPK())

                // Check if app was installed from the Play Store.
                // Sideloaded installs are higher risk.
                "isInstalledFromPlayStore" -> result.success(isInstalledFromPlayStore())

                // Check file permissions — returns UID and mode bits.
                // Useful for detecting if app files were changed with chmod 777.
                "getFilePermissions" -> {
                    // A missing "path" argument or a non-string value is answered with
                    // INVALID_ARGS.
                    val path = call.argument<String>("path")
                    if (path != null) {
                        result.success(getFilePermissions(path))
                    } else {
                        result.error("INVALID_ARGS", "Missing path argument", null)
                    }
                }

                // Return running process info (uid, pid, package name).
                "getProcessInfo" -> result.success(getProcessInfo())

                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            result.error("ANTI_TAMPERING_ERROR", e.message, null)
        }
    }

    /**
     * Extract the app's signing certificate and compute its SHA-256 fingerprint.
     *
     * If the APK was re-signed by a tampering tool, the fingerprint will
     * differ from the expected value.
     */
    private fun getAppSignature(): String? {
        return try {
            val signatureBytes: ByteArray? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pm = context.packageManager
                val packageInfo = pm.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
                // Missing signing info returns null from the whole function, not just this branch.
                val signingInfo = packageInfo.signingInfo ?: return null
                // With several signers the current content signers are used; otherwise the
                // certificate history is. Only element 0 is hashed, so the result depends on which
                // certificate the platform lists first.
                val sigs = if (signingInfo.hasMultipleSigners()) {
                    signingInfo.apkContentsSigners
                } else {
                    signingInfo.signingCertificateHistory
                }
                if (sigs != null && sigs.isNotEmpty()) sigs[0].toByteArray() else null
            } else {
                val pm = context.packageManager
                @Suppress("DEPRECATION")
                val packageInfo = pm.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNATURES
                )
                @Suppress("DEPRECATION")
                val sigs = packageInfo.signatures
                if (sigs != null && sigs.isNotEmpty()) sigs[0].toByteArray() else null
            }

            // A null result covers both "no certificate" and any lookup error.
            if (signatureBytes != null) sha256(signatureBytes) else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Compute the checksums of classes.dex (the primary DEX file).
     *
     * classes.dex contains the app's Java/Kotlin bytecode.
     * If this value changes, it means the DEX has been patched.
     *
     * Returns a map with:
     *   "md5"     — MD5 checksum (for quick comparison)
     *   "sha256"  — SHA-256 checksum (more reliable)
     */
    private fun getDexChecksum(): Map<String, String>? {
        return try {
            // Only the base APK's primary classes.dex is hashed; classes2.dex and other entries do
            // not affect the result.
            val apkPath = context.applicationInfo.sourceDir
            val zipFile = ZipFile(apkPath)
            val entry = zipFile.getEntry("classes.dex")
            // An APK with no classes.dex returns null, the same as a read failure, so callers
            // cannot tell the two apart.
            if (entry == null) {
                zipFile.close()
                return null
            }

            val sha256Digest = MessageDigest.getInstance("SHA-256")
            val md5Digest = MessageDigest.getInstance("MD5")
            // The entry is streamed in 8192-byte chunks and both digests are fed from the same
            // chunk, so the DEX is read once. Only bytes 0 until bytesRead are passed in.
            val buffer = ByteArray(8192)
            zipFile.getInputStream(entry).use { input ->
                var bytesRead: Int
                while (input.read(buffer).also { bytesRead = it } != -1) {
                    sha256Digest.update(buffer, 0, bytesRead)
                    md5Digest.update(buffer, 0, bytesRead)
                }
            }
            zipFile.close()

            // Hex strings are 32 characters for MD5 and 64 for SHA-256.
            mapOf(
                "md5" to bytesToHex(md5Digest.digest()),
                "sha256" to bytesToHex(sha256Digest.digest())
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Check if the APK is marked as debuggable.
     * Production APKs should have android:debuggable="false".
     * A debuggable APK allows JDWP (Java Debug Wire Protocol) which
     * lets attackers attach a debugger with minimal effort.
     */
    private fun isDebuggableAPK(): Boolean {
        return try {
            val flags = context.applicationInfo.flags
            (flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Check if the app was installed from the Play Store.
     * Sideloaded APKs could be tampered, resigned, or repackaged before installation.
     */
    private fun isInstalledFromPlayStore(): Boolean {
        return try {
            val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    // On Android 11 and above any failure here yields a null installer, which
                    // reports false.
                    val info = context.packageManager.getInstallSourceInfo(context.packageName)
                    info.installingPackageName
                } catch (e: Exception) {
                    null
                }
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(context.packageName)
            }
            val playStoreInstallers = listOf("com.android.vending", "com.google.android.packageinstaller")
            // Exact package-name match. No recorded installer, as with many sideloads, gives
            // false.
            installer != null && installer in playStoreInstallers
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Get Unix file permissions (mode bits and UID) for a given file path.
     * Detects chmod 777 tampering on critical app files.
     */
    private fun getFilePermissions(path: String): Map<String, Int>? {
        return try {
            // st_mode includes the file-type bits as well as the permission bits. For example, a
            // regular file with mode 0644 gives octal 0100644, which is 33188 decimal.
            val stats = Os.stat(path)
            mapOf(
                "uid" to stats.st_uid,
                "mode" to stats.st_mode
            )
        } catch (e: ErrnoException) {
            null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Get information about the current process.
     */
    private fun getProcessInfo(): Map<String, Any> {
        // Not wrapped in its own try; any exception reaches the ANTI_TAMPERING_ERROR handler in
        // onMethodCall.
        return mapOf(
            "uid" to android.os.Process.myUid(),
            "pid" to android.os.Process.myPid(),
            "packageName" to context.packageName
        )
    }

    // ── Private Helpers ─────────────────────────────────────────────────

    private fun sha256(data: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return bytesToHex(digest.digest(data))
    }

    private fun bytesToHex(bytes: ByteArray): String {
        // "%02x" formats each byte as two lowercase hex digits, so a negative byte such as -1
        // becomes "ff".
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
