/*
 * Wraps the native library "eros" and prepares input for its jniFlash entry point.
 * openFileDescriptors opens each content URI read-only and returns the raw descriptor numbers,
 * file names and the owning ParcelFileDescriptor objects. flashWithOptions then passes the numbers
 * and names to native code. The raw numbers stay valid only while those objects are open, so the
 * caller must keep them open through the flash and close them afterwards.
 */
package com.oops.eros

import util.FilePathResolver

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.widget.Toast

import java.io.IOException

class ErosBridge(val application: Application) {

    var toast: Toast? = null

    /**
     * The handler is created only on first access.
     */
    val mainHandler: Lazy<Handler> = lazy { Handler(application.mainLooper) }

    init {
        System.loadLibrary("eros")
    }

    fun showToast(str: String) {
        // Cancelling the previous toast lets a new message replace it at once instead of queueing
        // behind it.
        toast?.cancel()
        toast = Toast.makeText(application, str, Toast.LENGTH_SHORT)
        toast?.show()
    }

    private external fun jniFlash(
        dryRun: Boolean,
        slotB: Boolean,
        nandErase: Boolean,
        dvif: Boolean,
        tFlash: Boolean,
        autoReboot: Boolean,
        flashMode: Int,
        fds: LongArray,
        uris: Array<String?>,
        md5Sums: Boolean
    ): Boolean

    companion object {

        @JvmStatic
        fun openFileDescriptors(bridge: ErosBridge, context: Context, uris: Array<Uri?>): Pair<Pair<LongArray, Array<String?>>, MutableList<ParcelFileDescriptor>> {
            val fds = mutableListOf<Long>()
            val filenames = mutableListOf<String?>()
            val pfds = mutableListOf<ParcelFileDescriptor>()
            // A URI that fails, whether null (from the !! assertion) or unopenable, is skipped and
            // logged. The three lists stay index-aligned but may be shorter than uris.
            uris.forEach {
                try {
                    val pfd: ParcelFileDescriptor = context.contentResolver.openFileDescriptor(it!!, "r") ?: throw IOException("Unable to open file descriptor")
                    fds.add(pfd.fd.toLong())
                    filenames.add(FilePathResolver.getFileName(bridge.application, it))
                    pfds.add(pfd)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return Pair(Pair(fds.toLongArray(), filenames.toTypedArray()), pfds)
        }

        @JvmStatic
        fun flashWithOptions(
            bridge: ErosBridge,
            slotB: Boolean,
            nandErase: Boolean,
            dvif: Boolean,
            tFlash: Boolean,
            autoReboot: Boolean,
            cmd: Int,
            fds: LongArray,
            uris: Array<String?>,
            md5Sums: Boolean
        ): Boolean {
            // dryRun is always false on this path.
            return bridge.jniFlash(false, slotB, nandErase, dvif, tFlash, autoReboot, cmd, fds, uris, md5Sums)
        }
    }
}
