package com.norvibex.lanvodex.System

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import androidx.annotation.RawRes
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import kotlin.io.copyTo
import org.json.JSONObject

/*
* Utility class to save the Lanvodex Ringtone to the Notification directory of the device
* */
object RingtoneSaver {
    val logger = RVLog("RingtoneSaver")
    private const val NOTIFICATION_RINGTONE_NAME = "Lanvodex Ringtone"
    private const val SYSTEM_UI_PACKAGE_NAME = "com.android.systemui"
    private const val MIME_TYPE_AUDIO_OGG = "audio/ogg"

    /**
     * Outcome of the WRITE_SETTINGS check made in handlePermissionResult.
     */
    interface ModifySettingPermissionCallback {
        fun onPermissionGranted(context: Context)
        fun onPermissionDenied(context: Context)
    }

    /**
     * Re-reads canWrite rather than trusting the caller. A null callback makes this a no-op.
     */
    fun handlePermissionResult(
        context: Context,
        callback: ModifySettingPermissionCallback?
    ) {
        if (Settings.System.canWrite(context)) {
            callback?.onPermissionGranted(context)
        } else {
            callback?.onPermissionDenied(context)
        }
    }

    fun saveRingtoneToNotifications(context: Context) {
        val inputStream =
            context.resources.openRawResource(R.raw.lanvodex_ringtone_ogg)


        // Create the file to save the ringtone
        val ringtoneFile = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q onward the file goes to the primary app-specific notifications directory;
            // before Q, to the shared public one.
            File(
                ContextCompat.getExternalFilesDirs(context, Environment.DIRECTORY_NOTIFICATIONS)[0],
                "lanvodex_ringtone_ogg.ogg"
            )
        } else {
            @Suppress("DEPRECATION")
            File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "lanvodex_ringtone_ogg.ogg"
            )
        }
        //Create the directory if it doesn't exist
        if (ringtoneFile.parentFile?.exists() == false) {
            ringtoneFile.parentFile?.mkdirs()
        }
        inputStream.use {
            FileOutputStream(ringtoneFile).use { outputStream ->
                // Transfer bytes from the inputStream to the outputStream
                val buffer = ByteArray(1024)
                var length: Int
                // Stops when read returns -1 at end of stream, or 0.
                while (inputStream.read(buffer).also { length = it } > 0) {
                    outputStream.write(buffer, 0, length)
                }
                outputStream.flush()
            }
        }
        // The authority must match the FileProvider declared for this package, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".Utils.LanvodexFileProvider",
            ringtoneFile
        )
        // Lets the system UI package read the file through the provider URI.
        context.grantUriPermission(
            SYSTEM_UI_PACKAGE_NAME,
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        )

        // Set the default ringtone
        RingtoneManager.setActualDefaultRingtoneUri(
            context,
            RingtoneManager.TYPE_NOTIFICATION,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) uri else Uri.fromFile(ringtoneFile)
        )

    }

    /**
     * Creates the Lanvodex ringtone in the Media Store's notification directory.
     *
     * This method will create the Lanvodex ringtone in the MediaStore if it is not present already.
     *
     * @param context The application context.
     */
    @JvmStatic
    fun createLanvodexRingtoneInNotificationDirectory(context: Context) {
        val resolver = context.contentResolver
        val resources = context.resources
        val cacheDir = context.cacheDir
        val ringtoneName = NOTIFICATION_RINGTONE_NAME
        val outputType = MIME_TYPE_AUDIO_OGG

        // Return early so repeated calls don't add duplicate rows.
        if (isRingtoneInMediaStore(resolver, ringtoneName)) {
            // Sound is already in the Media Store, do nothing
            return
        }
        // Copy the sound resource to a temporary file in the cache directory
        val tempFile = File(cacheDir, ringtoneName)
        // A failed copy is reported and nothing is inserted.
        try {
            copyRawResourceToTempFile(resources, R.raw.lanvodex_ringtone_ogg, tempFile)
        } catch (ex: Exception) {
            LanvodexApplication.getInstance().trackMixPanelEvent("/ringtone/creation/error", JSONObject())
            Utils.handleException("Error copying sound file: $ringtoneName", ex)
            tempFile.delete()
            return
        }
        // Create a new ContentValues object to represent the sound file as an item in the
        // Media Store
        val contentValues = ContentValues()
        contentValues.put(MediaStore.Audio.Media.DISPLAY_NAME, ringtoneName)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentValues.put(
                MediaStore.Audio.Media.RELATIVE_PATH,
                Environment.DIRECTORY_NOTIFICATIONS
            )
        }
        contentValues.put(MediaStore.Audio.Media.MIME_TYPE, outputType)
        contentValues.put(MediaStore.Audio.Media.SIZE, tempFile.length())
        contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, 1)
        contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, 0)
        contentValues.put(MediaStore.Audio.Media.IS_ALARM, 0)
        contentValues.put(MediaStore.Audio.Media.IS_MUSIC, 0)
        // IS_PENDING exists from Q onward and hides the row from other apps until it is cleared
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentValues.put(MediaStore.Audio.Media.IS_PENDING, 1)
        }

        // Get the content URI for the audio media type on the external volume
        val contentUri =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // VOLUME_EXTERNAL_PRIMARY is only available from Q onward.
                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            } else {
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            }

        // Insert the ContentValues into the Media Store
        try {
            val newItemUri = resolver.insert(contentUri, contentValues)

            // Copy the temporary file to the newly inserted item in the Media Store
            writeTempFileToMediaStore(resolver, newItemUri!!, tempFile)
            // The flag is cleared only after the write succeeds; if the write throws, this update
            // is skipped and the row stays pending.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Clear the IS_PENDING flag
                contentValues.clear()
                contentValues.put(MediaStore.Audio.Media.IS_PENDING, 0)
                resolver.update(newItemUri, contentValues, null, null)
            }
        } catch (ex: Exception) {
            Utils.handleException("Error writing sound file to MediaStore", ex)
        }
        // Delete the temporary file as it is no longer needed
        tempFile.delete()
    }

    /**
     * Checks if the ringtone is already present in the Media Store.
     *
     * @param contentResolver The content resolver.
     * @param ringtoneName The name of the ringtone.
     * @return True if the ringtone is in the Media Store, False otherwise.
     */
    @SuppressLint("InlinedApi")
    fun isRingtoneInMediaStore(
        contentResolver: ContentResolver,
        ringtoneName: String,
    ): Boolean {
        /*
          Method to check if the required ringtone is already there in the Notification Directory
          Params:
                ContentResolver contentResolver : The Content resolver of the context using this
                String ringtoneName : Name of the ringtone.
         */
        val projection = arrayOf(MediaStore.Audio.Media.DISPLAY_NAME)
        val selection = "${MediaStore.Audio.Media.DISPLAY_NAME} = ?"
        // Existence is matched by display name plus ".oga", not the bare name inserted below, so
        // this suffix must stay in step with the name and MIME type used on insert or the ringtone
        // is inserted again on every call.
        val selectionArgs =
            arrayOf("$ringtoneName.oga")
        val collection =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            } else {
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            }
        return try {
            // A null cursor falls through to false; otherwise any matching row gives true.
            contentResolver.query(collection, projection, selection, selectionArgs, null)?.use { cursor ->
                return@isRingtoneInMediaStore cursor.moveToFirst()
            }
            false
        } catch (ex: Exception) {
            Utils.handleException("Error checking if sound is in MediaStore", ex)
            false
        }
    }

    /**
     * Copies a raw resource to a temporary file.
     *
     * @param resources The resources.
     * @param rawResId The resource ID of the raw resource.
     * @param file The temporary file to copy the resource to.
     */
    @Throws(IOException::class)
    private fun copyRawResourceToTempFile(
        resources: Resources, @RawRes rawResId: Int,
        file: File
    ) {
        // Both streams are closed even if the copy throws.
        resources.openRawResource(rawResId).use { inputStream ->
            createOutputStream(
                file
            ).use { outputStream -> inputStream.copyTo(outputStream, bufferSize = DEFAULT_BUFFER_SIZE) }
        }
    }

    /**
     * Writes a temporary file to the Media Store.
     *
     * @param resolver The content resolver.
     * @param uri The URI of the media item to update.
     * @param file The temporary file containing the data to write.
     */
    @Throws(IOException::class)
    private fun writeTempFileToMediaStore(
        resolver: ContentResolver, uri: Uri,
        file: File
    ) {
        // A null stream from the resolver becomes an IOException, so the caller's catch handles
        // it.
        resolver.openOutputStream(uri)?.use { outputStream ->
            FileInputStream(file).use { inputStream ->
                // Write the ogg file to the output stream without converting it
                inputStream.copyTo(outputStream, DEFAULT_BUFFER_SIZE)
            }
        } ?: throw IOException("Error opening output stream for MediaStore item")
    }


    /**
     * Creates an output stream for the given file.
     *
     * @param file The file to create an output stream for.
     * @return The created output stream.
     */
    @Throws(IOException::class)
    private fun createOutputStream(file: File): OutputStream {
        // Files.newOutputStream needs API 26 (O); older devices use FileOutputStream.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Files.newOutputStream(file.toPath())
        } else {
            FileOutputStream(file)
        }
    }

}
