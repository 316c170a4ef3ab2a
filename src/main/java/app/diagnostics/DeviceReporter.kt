/*
 * Gathers a one-off diagnostic snapshot of the device and app and writes it to Firestore.
 * sendDiagnostics reads memory, data-partition storage, build properties, the package version and
 * the installed APK's CRC32, trims the supplied console text to a UTF-8 byte budget, and puts
 * everything into one map. The map goes into the collection logs_true or logs_false, depending on
 * whether the status code was zero. Its document ID is built from the device name and
 * DataHelper.session_id, with a Firestore-generated ID used instead if that comes out blank.
 * formatBytes in the companion turns the raw byte counts into readable strings for the map.
 */
package app.diagnostics

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.oops.eros.DataHelper
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.text.DecimalFormat
import java.util.zip.CRC32
import java.util.zip.CheckedInputStream

class DeviceReporter(val context: Context) {
    val firestore = FirebaseFirestore.getInstance()
    /**
     * currentUser is read once, when the reporter is constructed, so a sign-in that completes
     * later does not change anonymousUserId for this instance.
     */
    val currentUser = FirebaseAuth.getInstance().currentUser

    fun sendDiagnostics(statusCode: Int, consoleOutputFromDataHelper: String, fileNames: Array<String>) {
        val success = statusCode == 0

        // Collect device information
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        // If the ActivityManager lookup gives null, memInfo keeps the values of a freshly
        // constructed MemoryInfo, and those are reported as RAM.
        activityManager?.getMemoryInfo(memInfo)
        val ramTotal = memInfo.totalMem
        val ramAvailable = memInfo.availMem

        val internalStoragePath = Environment.getDataDirectory()
        val internalStat = StatFs(internalStoragePath.path)
        // Sizes are block size times block count, in bytes; for example, 4096-byte blocks times
        // 1,000,000 blocks gives 4,096,000,000.
        val internalStorageTotal = internalStat.blockSizeLong * internalStat.blockCountLong
        val internalStorageAvailable = internalStat.blockSizeLong * internalStat.availableBlocksLong

        val otherSpecs = mapOf(
            "board" to Build.BOARD,
            "brand" to Build.BRAND,
            "cpuAbi" to Build.SUPPORTED_ABIS.joinToString(", "),
            "fingerprint" to Build.FINGERPRINT,
            "hardware" to Build.HARDWARE,
            "product" to Build.PRODUCT,
            "tags" to Build.TAGS,
            "type" to Build.TYPE,
            "isEmulator" to run {
                // The value is true if any one of the build-string markers matches; it is stored
                // as "true" or "false" text, so every value in otherSpecs is a string.
                Build.FINGERPRINT.let { fp ->
                    fp.startsWith("generic") || fp.startsWith("unknown") ||
                    Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for x86") ||
                    Build.MANUFACTURER.contains("Genymotion") ||
                    (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
                    Build.PRODUCT == "google_sdk"
                }
            }.toString()
        )

        val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}"
        val deviceModel = Build.MODEL
        val androidVersion = Build.VERSION.RELEASE
        val apiLevel = Build.VERSION.SDK_INT

        // APK details
        val pInfo = try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        // "Unknown" means the package info lookup failed, while "N/A" means the lookup succeeded
        // but versionName was null.
        val appVersion = if (pInfo == null) "Unknown" else pInfo.versionName ?: "N/A"

        val apkPath = try {
            context.applicationInfo.sourceDir ?: "N/A"
        } catch (e: Exception) {
            "N/A"
        }

        // Calculate CRC32 for the APK
        var apkCrc32 = "N/A"
        // The guard matches the "N/A" sentinel set above, so a checksum is attempted only on a
        // real path.
        if (apkPath.isNotBlank() && apkPath != "N/A") {
            apkCrc32 = try {
                val file = File(apkPath)
                FileInputStream(file).use { fis ->
                    CheckedInputStream(fis, CRC32()).use { cis ->
                        val buffer = ByteArray(8192) // Read in chunks
                        // CheckedInputStream updates the CRC on every read, so draining the stream
                        // is all that is needed.
                        while (cis.read(buffer) != -1) {
                            // Reading to the end ensures the checksum is calculated
                        }
                        // The hex has no zero padding; for example, a CRC of 0x0A1B2C3D becomes
                        // "A1B2C3D".
                        cis.checksum.value.toString(16).uppercase() // Get checksum and convert to hex
                    }
                }
            } catch (ioe: IOException) {
                "ErrorCalculatingCRC32_IO"
            } catch (se: SecurityException) { // FileInputStream can throw SecurityException
                "ErrorCalculatingCRC32_Security"
            }
            catch (e: Exception) { // General fallback
                "ErrorCalculatingCRC32_Generic"
            }
        }

        // Keep consoleOutput within the byte limit, measured in UTF-8
        val consoleOutput = run {
            val byteLimit = 100 * 1024 // 100KB
            val bytes = consoleOutputFromDataHelper.toByteArray(StandardCharsets.UTF_8)
            if (bytes.size > byteLimit) {
                // The loop starts at the full length and drops one char at a time until the prefix
                // encodes to at most byteLimit - 3 bytes, and "..." takes those 3 bytes; for
                // example, 110,000 ASCII chars become 102,397 chars plus "...", which is exactly
                // 102,400 bytes.
                var cutIndex = consoleOutputFromDataHelper.length
                var prefix: String
                do {
                    prefix = consoleOutputFromDataHelper.substring(0, cutIndex)
                    val prefixBytes = prefix.toByteArray(StandardCharsets.UTF_8)
                    if (prefixBytes.size <= byteLimit - 3) { // -3 for "..."
                        break
                    }
                    cutIndex--
                } while (cutIndex > 0)
                prefix + "..."
            } else {
                consoleOutputFromDataHelper
            }
        }

        // Prepare diagnostic data for Firestore
        val firestoreMap = hashMapOf<String, Any>(
            "timestamp" to FieldValue.serverTimestamp(),
            "status" to (if (success) "success" else "failure"),
            "jniStatusCode" to statusCode,
            "deviceName" to deviceName,
            "deviceModel" to deviceModel,
            "androidVersion" to androidVersion,
            "sdkInt" to apiLevel,
            "ramTotal" to formatBytes(ramTotal),
            "ramAvailable" to formatBytes(ramAvailable),
            "internalStorageTotal" to formatBytes(internalStorageTotal),
            "internalStorageAvailable" to formatBytes(internalStorageAvailable),
            "otherSpecs" to otherSpecs,
            "consoleOutput" to consoleOutput,
            "appVersion" to appVersion,
            "apkPath" to apkPath,
            "apkCrc32" to apkCrc32,
            "inputFiles" to fileNames.toList(),
            "anonymousUserId" to (currentUser?.uid ?: "unknown_or_not_yet_authed")
        )

    // Custom ID based on device name and session ID
    val customDocId = if (deviceName.isNotBlank()) {
        "${deviceName.replace(" ", "_").replace("/", "_")}_${DataHelper.session_id}"
    } else {
        // With a blank device name, the session ID alone is the ID; in the other branch, replacing
        // slashes keeps the name from splitting the Firestore document path, so "Foo Bar/2" with
        // session 42 becomes "Foo_Bar_2_42".
        DataHelper.session_id
    }

    // Save Report
    if (customDocId.isBlank()) {
        // Fallback to Firestore generated ID if customDocId is somehow empty
        firestore.collection("logs_$success")
            .add(firestoreMap)
            .addOnSuccessListener {
                // add() creates a document with a generated ID, so reports sent this way never
                // overwrite one another.
                Log.i("DeviceReporter", "Diagnostics uploaded successfully (auto-ID).")
            }
            .addOnFailureListener {
                Log.e("DeviceReporter", "Failed to send diagnostics: (auto-ID)")
            }
    } else {
        // set() replaces the whole document at this ID, so a later report with the same device
        // name and session overwrites the earlier one in that collection.
        firestore.collection("logs_$success").document(customDocId)
            .set(firestoreMap)
            .addOnSuccessListener {
                Log.i("DeviceReporter", "Diagnostics uploaded successfully.")
            }
            .addOnFailureListener {
                // The exception passed to the listener is dropped; only this fixed message is
                // logged.
                Log.e("DeviceReporter", "Failed to send diagnostics.")
            }
    }
}

    companion object {
        /**
         * Negative counts give "N/A", and counts under 1024 stay in bytes. Anything larger is
         * divided by 1024 until it drops below 1024 or reaches TB, then shown with grouping and at
         * most one decimal: 1,610,612,736 gives "1.5 GB", 5,000 gives "4.9 KB", and 2,048 TB stays
         * "2,048 TB".
         */
        fun formatBytes(bytes: Long): String {
            if (bytes < 0) return "N/A"
            if (bytes < 1024) return "$bytes B"
            val units = arrayOf("B", "KB", "MB", "GB", "TB")
            var value = bytes.toDouble()
            var unitIndex = 0
            while (value >= 1024 && unitIndex < units.size - 1) {
                value /= 1024
                unitIndex++
            }
            return DecimalFormat("#,##0.#").format(value) + " " + units[unitIndex]
        }
    }
}
