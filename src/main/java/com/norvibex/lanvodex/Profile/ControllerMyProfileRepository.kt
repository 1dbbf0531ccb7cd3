package com.norvibex.lanvodex.Profile

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import com.norvibex.lanvodex.ImageControl.ImageCache
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.contacts.Profile
import com.norvibex.lanvodex.contacts.ProfilesController

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException

import kotlin.io.use

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * [MyProfileRepository] that reads timeline rows through [TimelineRowsSource] and
 * uploads profile pictures through [ProfilesController].
 */
class ControllerMyProfileRepository(
    private val io: CoroutineDispatcher = Dispatchers.IO,
    queryRows: (String, Boolean) -> TimelineQueryResult =
        TimelineRowsSource.productionQueryRows(TimelineMessageRowMapper())
) : MyProfileRepository {

    companion object {
        private val logger = RVLog("MyProfileRepository")
        private const val MAX_ALLOWED_FILE_SIZE = 5138022L
    }

    private val timelineSource = TimelineRowsSource(io, queryRows)

    override fun timelineRows(threadId: String): Flow<List<TimelineMessageRow>> =
        timelineSource.rows(threadId)

    override suspend fun uploadProfilePic(activityProfile: Profile?, externalImageUri: Uri): ProfilePicUploadResult =
        withContext(io) {
            try {
                // An activity profile with a null or empty userId is ignored, and the controller's
                // own profile is used instead.
                val profile = activityProfile
                    ?.takeIf { !it.userId.isNullOrEmpty() }
                    ?: ProfilesController.getInstance().myProfile

                val profileId = profile?.userId
                if (profile == null || profileId.isNullOrEmpty()) {
                    Utils.handleException(
                        logger,
                        Exception("Profile picture upload failed: missing user id")
                    )
                    return@withContext ProfilePicUploadResult.Failed
                }

                // Whole seconds, for example 12345678 ms gives 12345. This one value goes into the
                // profile, the file name and the upload call, so all three match.
                val timestampInSeconds = Utils.getNowMillis() / 1000
                val imageId = Utils.buildProfileImageId(profile.userId)
                val timeStamp = timestampInSeconds.toString()
                val resizedAvatar = loadProfilePictureCompatibly(externalImageUri, imageId, timeStamp)
                val imageFolder = BasicMessagingDefaultImpl.getInstance().outgoingMessageFilesDir
                // The image id plus the seconds value gives each upload its own file name.
                val profilePicFile = File(imageFolder, imageId + timeStamp)
                // use closes the stream even if compress throws. Quality 100 is the highest JPEG
                // setting.
                FileOutputStream(profilePicFile).use { out ->
                    resizedAvatar.compress(Bitmap.CompressFormat.JPEG, 100, out)
                }

                // The check is strictly less than, so a file of exactly MAX_ALLOWED_FILE_SIZE
                // bytes is reported as TooLarge and is not uploaded.
                if (profilePicFile.length() < MAX_ALLOWED_FILE_SIZE) {
                    ProfilesController.getInstance().updateMyProfilePicture(
                        timestampInSeconds,
                        BasicMessagingDefaultImpl.getFilePathForMediaUpload(profilePicFile)
                    )
                    // Set only once the upload is queued, so a failed load, write or size check
                    // leaves the profile's picture timestamp as it was.
                    profile.profilePictureTimestamp = timestampInSeconds
                    ProfilePicUploadResult.Success
                } else {
                    ErrorReporter.report(Exception("File too big ${profilePicFile.length()}"))
                    ProfilePicUploadResult.TooLarge
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                ErrorReporter.report(Exception(e.message))
                ProfilePicUploadResult.Failed
            }
        }

    /**
     * Loads a profile picture with ImageCache.readNewProfilePicture, falling back to
     * BitmapFactory decoding if that fails.
     * 
     * @param contentUri The URI of the image to load
     * @param imageId The unique identifier for the image
     * @param timeStamp The timestamp string for versioning
     * @return The loaded Bitmap
     */
    fun loadProfilePictureCompatibly(contentUri: Uri, imageId: String, timeStamp: String): Bitmap {
        // First, try the existing ImageCache method
        try {
            return ImageCache.getInstance().readNewProfilePicture(contentUri, imageId, timeStamp)
        } catch (e: Exception) {
            // If ImageCache fails, try Android Bitmap API
            try {
                val contentResolver = LanvodexApplication.getContext().contentResolver
                val inputStream = contentResolver.openInputStream(contentUri)
                    ?: throw Exception("Could not open input stream for image URI: $contentUri")

                // Read only the bounds first to calculate inSampleSize
                val options = BitmapFactory.Options().apply {
                    // With this flag set, decodeStream reads no pixels and returns null. It only
                    // fills outWidth and outHeight.
                    inJustDecodeBounds = true
                }
                BitmapFactory.decodeStream(inputStream, null, options)
                // The bounds pass has consumed this stream, so the real decode opens a second one.
                inputStream.close()

                options.inSampleSize = calculateInSampleSize(options, 400, 400) // Reqd dimensions for profile pic
                options.inJustDecodeBounds = false
                options.inPreferredConfig = Bitmap.Config.RGB_565 // Use RGB_565 to save memory

                // Load the scaled bitmap
                val scaledInputStream = contentResolver.openInputStream(contentUri)
                val scaledBitmap = BitmapFactory.decodeStream(scaledInputStream, null, options)
                scaledInputStream?.close()

                if (scaledBitmap != null) {
                    return ImageCache.createProfilePicture(scaledBitmap)
                } else {
                    throw Exception("Could not decode bitmap from URI: $contentUri")
                }
            } catch (fallbackException: Exception) {
                // If both methods fail, throw an exception with details
                throw Exception("Both primary and fallback image loading methods failed. Primary: ${e.message}, Fallback: ${fallbackException.message}")
            }
        }
    }

    /**
     * Calculates the sample size for Android Bitmap loading to reduce memory usage.
     * 
     * @param options The BitmapFactory.Options with outWidth and outHeight set
     * @param reqWidth The required width
     * @param reqHeight The required height
     * @return The calculated sample size
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        // An image that already fits within the required size is decoded at full size.
        if (height <= reqHeight && width <= reqWidth) return 1
        val halfHeight = height / 2
        val halfWidth = width / 2
        // Doubling stops before either half would fall below the required size, so the result is a
        // power of two and both decoded sides stay at or above it. For example, 3000x2000 gives 4
        // and decodes to 750x500.
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2
        }
        return inSampleSize
    }
}
