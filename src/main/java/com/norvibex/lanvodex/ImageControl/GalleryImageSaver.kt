package com.norvibex.lanvodex.ImageControl

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.Utils.RVLog
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import kotlin.io.copyTo
import kotlin.io.use
import kotlin.text.substringAfterLast

/**
 * Copies an image file into the device's shared Pictures gallery, so it shows up
 * in the user's gallery apps.
 *
 * On API 29+ we write via [MediaStore] into `Pictures/LanvodexImages`. On API 28 and
 * below we write to the public Pictures directory and notify the MediaScanner.
 *
 * Blocking I/O — call from a background thread.
 */
object GalleryImageSaver {

    private val logger = RVLog("GalleryImageSaver")

    /** Subdirectory created under Pictures on the public shared collection. */
    private const val GALLERY_SUBDIR = "LanvodexImages"

    private const val MIME_JPEG = "image/jpeg"
    private const val MIME_PNG = "image/png"
    private const val MIME_GIF = "image/gif"
    private const val MIME_WEBP = "image/webp"

    /** Relative path under the shared Pictures collection = Pictures/LanvodexImages. */
    @JvmStatic
    fun galleryRelativePath(): String =
        Environment.DIRECTORY_PICTURES + File.separator + GALLERY_SUBDIR

    /**
     * Copies [sourceFile] into the shared gallery under [displayName].
     *
     * @return true on success. On success the source file is left untouched.
     */
    @WorkerThread
    @JvmStatic
    fun saveImageToGallery(context: Context, sourceFile: File, displayName: String): Boolean {
        // A missing or empty source returns false before anything is inserted or created, so an
        // empty gallery item is never made.
        if (!sourceFile.exists() || sourceFile.length() == 0L) {
            return false
        }
        // Q is API 29. RELATIVE_PATH and IS_PENDING exist only from that level, so older releases
        // take the file-path route.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveViaMediaStore(context, sourceFile, displayName)
        } else {
            saveViaPublicDirectory(context, sourceFile, displayName)
        }
    }

    /** Derives a MediaStore MIME type from the given display name's extension. */
    @VisibleForTesting
    @JvmStatic
    fun mimeTypeForDisplayName(displayName: String): String {
        // The extension is lowercased, so "a.PNG" gives image/png. A name with no dot, or an
        // unknown extension, falls back to JPEG, so "photo" gives image/jpeg.
        return when (displayName.substringAfterLast('.', "").lowercase()) {
            "png" -> MIME_PNG
            "gif" -> MIME_GIF
            "webp" -> MIME_WEBP
            else -> MIME_JPEG
        }
    }

    // ── API 29+ : MediaStore ─────────────────────────────────────────────────

    private fun saveViaMediaStore(context: Context, sourceFile: File, displayName: String): Boolean {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, mimeTypeForDisplayName(displayName))
            put(MediaStore.Images.Media.RELATIVE_PATH, galleryRelativePath())
            // While IS_PENDING is 1, the row is hidden from other apps until the bytes are written
            // and the flag is cleared.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // Declared outside the try so the catch can delete a row that was inserted before the
        // failure.
        var itemUri: Uri? = null
        try {
            itemUri = resolver.insert(collection, values)
                ?: throw IOException("MediaStore insert returned null for $displayName")
            // A null stream throws, so the catch removes the inserted row instead of leaving an
            // empty pending entry.
            resolver.openOutputStream(itemUri)?.use { out ->
                FileInputStream(sourceFile).use { it.copyTo(out) }
            } ?: throw IOException("MediaStore openOutputStream returned null for $itemUri")
            // Clear IS_PENDING so the image becomes visible to other apps.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(itemUri, values, null, null)
            return true
        } catch (e: Exception) {
            ErrorReporter.report(e)
            // Best-effort cleanup of a partially-written entry.
            itemUri?.let { try { resolver.delete(it, null, null) } catch (ignored: Exception) {} }
            return false
        }
    }

    // ── API 28 and below : public directory + MediaScanner ───────────────────

    @Suppress("DEPRECATION")
    private fun saveViaPublicDirectory(context: Context, sourceFile: File, displayName: String): Boolean {
        return try {
            val publicDir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                GALLERY_SUBDIR
            )
            // The source already lives in the gallery directory: nothing to copy.
            if (sourceFile.parentFile?.absolutePath == publicDir.absolutePath) return true
            // mkdirs returns false for a directory that already exists, so the exists check must
            // come first.
            if (!publicDir.exists() && !publicDir.mkdirs()) {
                throw IOException("Could not create ${publicDir.path}")
            }
            // displayName is the file name as given, and FileOutputStream overwrites any file of
            // the same name.
            val destFile = File(publicDir, displayName)
            FileOutputStream(destFile).use { out ->
                FileInputStream(sourceFile).use { it.copyTo(out) }
            }
            // Notify the MediaScanner so the copy shows up in gallery apps immediately.
            MediaScannerConnection.scanFile(
                context,
                arrayOf(destFile.absolutePath),
                arrayOf(mimeTypeForDisplayName(displayName)),
                null
            )
            // scanFile runs asynchronously with no callback, so true is returned before the scan
            // finishes.
            true
        } catch (e: Exception) {
            ErrorReporter.report(e)
            false
        }
    }
}
