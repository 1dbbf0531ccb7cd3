package com.norvibex.lanvodex.Settings

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.view.View
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.loader.app.LoaderManager
import com.norvibex.lanvodex.ConversationDetailList.MentionsController
import com.norvibex.lanvodex.ConversationDetailList.MessageTranscriptionLoader
import com.norvibex.lanvodex.ConversationList.Conversation
import com.norvibex.lanvodex.ConversationList.ConversationController
import com.norvibex.lanvodex.ImageControl.LanvodexImageStreamFetcher
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.System.MessageBroker
import com.norvibex.lanvodex.System.NativeMessageObserver
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.contacts.ProfilesController
import com.norvibex.lanvodex.contacts.SyncController
import java.io.File
import java.nio.file.Files
import org.json.JSONArray

// Manual test hooks: message history, mentions, sync checks, file copy
// and profile image fetching, each triggered from a view.
class FunctionTesting : AppCompatActivity(), NativeMessageObserver,
    LoaderManager.LoaderCallbacks<MessageTranscriptionLoader.TranscriptionResult> {

    fun testMessageHistoryLogic(view: View) {
        ConversationController.getInstance().fetchConvInfoFromServer(
            "HL_test.user.fb-10226252940444798.1729780889631.93886737_test.user.lanvodex.1497311696930.00377664",
            object : ConversationController.ConversationLoadCallback {
                override fun onConversationLoaded(conversation: Conversation?) {
                    // The callback's thread is not fixed here, so this posts to the UI thread,
                    // where Toast and AsyncTask.execute must be called.
                    runOnUiThread {
                        if (conversation != null) {
                            Toast.makeText(this@FunctionTesting, "Conversation found", Toast.LENGTH_LONG)
                                .show()
                            // Background refresh of the loaded conversation
                            val refreshTask = object : AsyncTask<Void, Void, Void?>() {
                                override fun doInBackground(vararg params: Void?): Void? {
                                    return null
                                }
                            }
                            refreshTask.execute()
                        } else {
                            Toast.makeText(this@FunctionTesting, "Conversation not found", Toast.LENGTH_LONG)
                                .show()
                        }
                    }
                }

                override fun onConversationLoadFailed() {
                    runOnUiThread {
                        Toast.makeText(this@FunctionTesting, "Conversation fetch failed", Toast.LENGTH_LONG)
                            .show()
                    }
                }
            }
        )
    }

    fun testMentionsController(view: View) {
        MentionsController()
    }

    fun testSyncCompleteVariations(view: View) {
        // Registers for "syncing status" before the variation runs so messages raised during it
        // reach this observer.
        MessageBroker.registerObserverForNativeMessage(this, "syncing status", true, false)
        testSyncVariation1()
    }

    private fun testSyncVariation1() {
        // An empty timeline shows isTimelineComplete after processing no profiles.
        val timelineArray = JSONArray()
        ProfilesController.getInstance().processPublicProfilesFromTimeline(
            timelineArray
        )
        Toast.makeText(this, "Result=" + SyncController.getInstance().isTimelineComplete, Toast.LENGTH_LONG).show()
    }

    private fun testSyncVariation2() {
        SessionManager.getInstance().applicationIsVisible()
        Toast.makeText(this, "Result=" + SyncController.getInstance().isTimelineComplete, Toast.LENGTH_LONG).show()
    }

    /**
     * Files.newOutputStream and File.toPath need API 26, which is why this is restricted to
     * Android O.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun testFileCopyUsingUri(view: View) {
        val context: Context = LanvodexApplication.getContext()
        val sourceFile = File(context.getCacheDir(), "source.txt")
        val destFile = File(context.getCacheDir(), "dest.txt")

        // use closes the stream before the copy reads the file, so source.txt holds all 12 bytes
        // of "Test content".
        Files.newOutputStream(sourceFile.toPath()).use { outputStream ->
            outputStream.write("Test content".toByteArray(Charsets.UTF_8))
        }

        val uri = Uri.fromFile(sourceFile)

        // Copy file from URI
        Utils.copyFileFromUri(context, uri, destFile)

        // Len reports only whether dest.txt is non-empty; it is not compared with the 12 source
        // bytes.
        Toast.makeText(context, "Dest file exists=" + destFile.exists() + " Len=" + (destFile.length() > 0), Toast.LENGTH_SHORT)
            .show()

        // Both cache files are removed after the check so the next run does not see stale output.
        if (sourceFile.exists()) sourceFile.delete()
        if (destFile.exists()) destFile.delete()


        if (sourceFile.exists()) sourceFile.delete()
        if (destFile.exists()) destFile.delete()

    }

    fun testProfileImageFetch(view: View) {
        val runnable = Runnable {
            // The same key is fetched twice in sequence, so the second call starts only after the
            // first returns.
            LanvodexImageStreamFetcher.getLanvodexImage("profile_picture_FBID_200402994801830")
            LanvodexImageStreamFetcher.getLanvodexImage("profile_picture_FBID_200402994801830")
        }
        // The fetches run on the background executor instead of the UI thread that calls this.
        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority (runnable)
    }

}
