/*
 * Exports a conversation's messages into a folder under the public Downloads directory. Text rows
 * become .txt files, images are written through ImageFileHelper, and audio is downloaded as .mp3,
 * with any transcription and summary saved as extra text files. A caller selects message types or
 * one message id and then calls run. run queries the rows, hands each to a save method, then
 * blocks on a CountDownLatch holding one count per row. Image and text rows release their count at
 * once; audio rows release it from network callbacks or a background decode. Progress and per-type
 * failures are posted through MessageBroker.
 */
package com.norvibex.lanvodex.System;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.norvibex.lanvodex.AudioControl.AudioCodecInterface;
import com.norvibex.lanvodex.AudioControl.AudioFrame;
import com.norvibex.lanvodex.AudioControl.AudioMessageCache;
import com.norvibex.lanvodex.AudioControl.DefaultAudioCodecImpl;
import com.norvibex.lanvodex.AudioControl.DefaultFrameCodecImpl;
import com.norvibex.lanvodex.AudioControl.FrameCodecInterface;
import com.norvibex.lanvodex.AudioControl.Playback.DTXExpanderInterface;
import com.norvibex.lanvodex.AudioControl.Playback.DefaultDTXExpanderImpl;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.ImageControl.ImageFileHelper;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Network.RVNetClientDelegate;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * Handles Exporting audio, Text and Image messages.
 *
 * * **Responsibility:**
 *      * Export messages of different types
 *      * Send progress update to listeners
 */
public class VoxExportRunnable implements Runnable {
    private static final RVLog logger = new RVLog("VoxExportRunnable");

    /**
     * Bound to the main looper so reportError can show its toast on the UI thread even though run
     * may execute elsewhere; it is created when the runnable is constructed.
     */
    private final Handler mUiHandler = new Handler(LanvodexApplication.getContext().getMainLooper());
    private static final String CONVERSATION_FOLDER_PREFIX = "";
    private static final String AUDIO_FILE_POSTFIX = ".mp3";
    private static final String TEXT_FILE_POSTFIX = ".txt";
    static private final String ZIP_FILE_POSTFIX = ".zip";
    /**
     * Joins the fields of exported folder and file names; the conversation folder, for example, is
     * the flattened subject, this separator, then the thread id.
     */
    private static final String NAME_FIELD_SEPARATOR = "___";
    private static final String RAW_FILE_POSTFIX = ".raw";
    /**
     * Size of the PCM buffer that each decoded frame fills; the raw-file write offset advances by
     * this amount per frame.
     */
    private static final int AUDIO_CODEC_BUFFER_SIZE = 640;
    private static final String IMAGE_FILE_POSTFIX = ".jpg";

    private static final int PROGRESS_REPORT_FERQUENCY = 2;//report every 2 counters

    private final String threadId; //thread id for a particular chat
    /**
     * Holds CONTENT_TYPES string forms, which run inserts verbatim into the SQL IN list, so they
     * have to match the content_type column values.
     */
    private final HashSet<String> messageTypesToSave = new HashSet<>(); //what kind of messages to save and export
    private String messageId = null; //which particular message to export: the message type has to match what is in the set messageTypesToSave above, if your're also exporting messages by type.

    /**
     * Created in run with one count per queried row. Each row should count it down once: fewer
     * leaves run blocked in await, and more lets run return before pending downloads finish.
     */
    private CountDownLatch saveCounter; //used to notify when the save process is finished. Kind of.
    /**
     * Ids of messages whose export failed, kept per type; they are cleared at the start of each
     * run and attached to unsucessFullSaveList only when non-empty.
     */
    private final ArrayList<String> notFoundImageList = new ArrayList<>();
    private final ArrayList<String> notFoundAudioList = new ArrayList<>();
    private final ArrayList<String> notFoundTextList = new ArrayList<>();
    /**
     * Posted with save_failed; it stores references to the lists above, not copies, and only for
     * types with at least one failure.
     */
    private final HashMap<MessageHeader.CONTENT_TYPES, List<String>> unsucessFullSaveList = new HashMap<>();

    /**
     * Volatile so a cancel call from another thread is seen by the loop in run. run never resets
     * it, so init has to be called before a cancelled instance is reused.
     */
    private volatile boolean isCancelled = false; //user can cancel the export operation, so we need to keep track of this.

    /**
     * A single instance is mutated in place and handed to every progress post; run fills in
     * storageLocation once the conversation folder exists.
     */
    private final ExportProgress prog = new ExportProgress(0, 0, 0, true, ""); //class containing the export progress, like total messages, current messages exported, how much progress, etc

    public VoxExportRunnable(String threadId) {
        this.threadId = threadId;
    }

    /**
     *  Check to plan which messages (by type) can be exported and ensure no duplicates can be saved.
     * @param messageType  CONTENT_TYPE   e.g. IMAGE, AUDIO, TEXT etc
     * @param save  true if messageType is to be included in the export.
     */
    public void setSaveMessageType(MessageHeader.CONTENT_TYPES messageType, boolean save) {
        // The enum's string form serves both as the set key and as the SQL literal in run; the set
        // ignores repeated adds, so a type cannot be queued twice.
        String key = messageType.toString();
        if(save) messageTypesToSave.add(key);
        else messageTypesToSave.remove(key);
    }

    /**
     * Choose to export a particular message. This won't check if the specific CONTENT_TYPE of the message is included in the set messageTypesToSave
     */
    public void setSaveMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Retrieve a count of messages in this conversation by content type
     * @param contentTypes  AUDIO, IMAGE, TEXT. unknown message that we can't process won't be included in the counts.
     * @return a Map<key, value> with keys being the CONTENT_TYPE and count of messages in the coles as the value.
     * @throws Exception
     */
    public Map<String, Integer> getMessageCountForType(List<MessageHeader.CONTENT_TYPES> contentTypes) throws Exception {
        // Validates before querying: a null or empty thread id throws, and so does a list with
        // none of TEXT, AUDIO or IMAGE, which includes an empty list.
        if(TextUtils.isEmpty(threadId)) throw new Exception("Empty or Null Thread Id.");
        if(!contentTypes.contains(MessageHeader.CONTENT_TYPES.TEXT) &&
                !contentTypes.contains(MessageHeader.CONTENT_TYPES.AUDIO) &&
                !contentTypes.contains(MessageHeader.CONTENT_TYPES.IMAGE)) throw new Exception("Invalid Message Type.");
        Map<String, Integer> result = new HashMap<>();
        StringBuilder contentTypeStringBuilder = new StringBuilder();
        contentTypeStringBuilder.append("'");
        for(MessageHeader.CONTENT_TYPES contentType : contentTypes) {
            contentTypeStringBuilder.append(contentType.toString());
            contentTypeStringBuilder.append("', '");
        }
        // Builds a quoted SQL list. For types whose string forms are AUDIO and TEXT, the builder
        // holds 'AUDIO', 'TEXT', ' and the substring drops the last three characters, leaving
        // 'AUDIO', 'TEXT'.
        String contentTypeList = contentTypeStringBuilder.substring(0, contentTypeStringBuilder.length() - 3);
        // The thread id is escaped with sqlEscapeString, while the type names come from enum
        // values; hidden rows are excluded, and grouping yields one count per content type.
        String query = "SELECT content_type,count(*) FROM messages WHERE thread_id = " + DatabaseUtils.sqlEscapeString(threadId) + " AND content_type IN (" + contentTypeList + ") AND hidden <> '1' GROUP BY content_type;";
        Cursor cursor = RVDB.getInstance().query(query);
        if(cursor != null) {
            while(cursor.moveToNext()) {
                // Keys are the raw content_type strings, so a requested type with no rows gets no
                // entry instead of a zero.
                result.put(cursor.getString(0), cursor.getInt(1));
            }
            cursor.close();
        }
        else throw new Exception("Did not find messages for this conversation.");
        return result;
    }



    /**
     * Cancel operation so that the Runnable can bail out of running.
     */
    public void cancel() {
        // Only sets the flag. run checks it between rows, so the row being processed and any
        // downloads already started still complete and release their counts.
        isCancelled = true;
    }

    /**
     * reset the cancel variable
     */
    public void init() {
        isCancelled = false;
    }

    private void reportError() {
        // Posts the failure map with false as the last argument, whereas run passes true after an
        // export that finished with missing items.
        MessageBroker.postMessage("save_failed", this.unsucessFullSaveList, false);
        // Placed at the front of the main queue so the failure toast appears ahead of other
        // pending UI work.
        mUiHandler.postAtFrontOfQueue(() -> Toast.makeText(LanvodexApplication.getInstance().getApplicationContext(), R.string.save_pro_failed, Toast.LENGTH_LONG).show());
    }

    @Override
    public void run() {
        // Needs a thread id plus either at least one message type or a single message id;
        // otherwise there is nothing to select.
        if(TextUtils.isEmpty(threadId) || (messageTypesToSave.size() == 0 && TextUtils.isEmpty(messageId))) {
            this.reportError();
            return;
        }
        Conversation conversation = ConversationController.getInstance().getConversationWithThreadId(threadId);
        if(conversation == null) {
            this.reportError();
            return;
        }

        String state = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable;
        boolean mExternalStorageWriteable;

        if(Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        File publicUserDirectory = null;
        // Only a mounted, writable storage state produces an export directory; a read-only or any
        // other state leaves publicUserDirectory null, and the export fails below.
        if (mExternalStorageAvailable && mExternalStorageWriteable) {
            //get download folder url
            File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            publicUserDirectory = new File(downloadFolder, "LanvodexDownloads");
        }

        if(publicUserDirectory == null) {
            this.reportError();
            return;
        }
        //create the download folder
        if(!publicUserDirectory.exists() && !publicUserDirectory.mkdirs()) {
            String errorDescription = "Unable to create directory " + publicUserDirectory.getAbsolutePath();
            ErrorReporter.report(new Exception(errorDescription));
            this.reportError();
            return;
        }

        //get publicly accessible directory
        File tempStorageFolder = new File(publicUserDirectory, Utils.flattenString(CONVERSATION_FOLDER_PREFIX + conversation.getSubject()) + NAME_FIELD_SEPARATOR + this.threadId);

        //create temporary conversation folder
        if(!tempStorageFolder.exists() && !tempStorageFolder.mkdirs()) {
            String errorDescription = "Unable to create directory " + tempStorageFolder.getAbsolutePath();
            ErrorReporter.report(new Exception(errorDescription));
            this.reportError();
            return;
        }
        prog.storageLocation = tempStorageFolder.getAbsolutePath();

        // The failure lists are fields, so they are cleared and success is reset before each
        // export, letting one instance run more than once.
        this.clearPrevErrorList();
        this.prog.success = true;
        //get messages from the db for this thread.
        Cursor c = null;
        // With no message id, the export covers every selected type in the thread, oldest first.
        // With a message id, only that row is fetched and the type set is not consulted.
        if (TextUtils.isEmpty(messageId)) {
            StringBuilder contentTypeStringBuilder = new StringBuilder();
            contentTypeStringBuilder.append("'");
            for (String contentType : messageTypesToSave) {
                contentTypeStringBuilder.append(contentType);
                contentTypeStringBuilder.append("', '");
            }
            String contentTypeList = contentTypeStringBuilder.substring(0, contentTypeStringBuilder.length() - 3);
            String query = "SELECT sender, message_id, timestamp, body, content_type, content_json, "
                    + "summarized_text"
                    + " FROM messages WHERE thread_id = "
                    + DatabaseUtils.sqlEscapeString(threadId) + " AND content_type IN (" + contentTypeList + ") AND hidden <> '1' ORDER BY timestamp ASC;";
            c = RVDB.getInstance().query(query);
        } else {
            String query = "SELECT sender, message_id, timestamp, body, content_type, content_json, "
                    + "summarized_text"
                    + " FROM messages WHERE message_id = "
                    + DatabaseUtils.sqlEscapeString(messageId)
                    + " AND hidden <> '1';";
            c = RVDB.getInstance().query(query);
        }


        // moveToFirst guarantees at least one row, so total is never zero when reportSaveProgress
        // divides by it.
        if(c != null && c.moveToFirst()) {
            this.prog.total = c.getCount(); //the different message types is included in the size.
            // One latch count per row regardless of type; each branch below, or the callback it
            // starts, counts it down.
            saveCounter = new CountDownLatch(c.getCount());
            while(!c.isAfterLast() && !isCancelled) {  //check cancellation
                // Called at the top of each iteration, so the first post shows zero progress and
                // later posts reflect rows released so far, including finished downloads.
                reportSaveProgress(); //report initial zero progress
                // Shadows the messageId field: the save calls get the row's own id, while the
                // progress posts keep using the field.
                String messageId = c.getString(1); //extract the message_id column for current message.
                String contentType = c.getString(4); //extract the content type e.g. (message, image, audio) column.

                String senderId = c.getString(0); //sender id
                String dirtyMessageText = c.getString(3); //message text
                String summarizedText = c.getString(6); //summarized text
                // Falls back to a localized unknown-user string when no profile is found, so file
                // names still get a sender part.
                Profile senderProfile = ProfilesController.getInstance().getProfileForUserId(c.getString(0) , false);   //sender profile
                String sender = senderProfile != null ? senderProfile.getFirstLast() : LanvodexApplication.getContext().getString(R.string.unknown_user);
                // Example: the row at position 0 from sender id u1 gives "1 u1___" plus the
                // flattened sender name, "___" and the formatted date. The timestamp column holds
                // seconds as a double, so 1.5 becomes 1500 ms.
                String fileName = c.getPosition() + 1 + " " + senderId + NAME_FIELD_SEPARATOR +  Utils.flattenString(sender) + NAME_FIELD_SEPARATOR + Utils.dateTimeFormatter.format(new java.util.Date((long) (c.getDouble(2) * 1000)));

                // Parsed so the image branch can ask ImageFileHelper whether the image is a GIF,
                // which decides the saved file name.
                JSONObject contentJson = MessageHeader.getContentJsonFromString(c.getString(c.getColumnIndex("content_json")));
                // Audio rows start an asynchronous mp3 download; the row's latch count is released
                // later by the download callback, or right away if the download cannot be started.
                if(MessageHeader.CONTENT_TYPES.AUDIO.equalStringType(contentType)) {
                    //save audio in the current folder with its corresponding file and messageId: folder = conversationFolder

                    saveAudioMessage(tempStorageFolder, messageId, fileName, false);
                    // A non-empty body on an audio row is written as a separate transcription text
                    // file; these extra files add no latch count.
                    if (dirtyMessageText != null && !dirtyMessageText.isEmpty()) {
                        fileName = c.getPosition() + 1 + " " + senderId + NAME_FIELD_SEPARATOR + Utils.flattenString(sender) + NAME_FIELD_SEPARATOR + "transcription" + NAME_FIELD_SEPARATOR + Utils.dateTimeFormatter.format(new java.util.Date((long) (c.getDouble(2) * 1000)));
                        saveTextMessage(tempStorageFolder, messageId, fileName, dirtyMessageText);
                    }
                    // Summaries get their own file, told apart from the transcription by the field
                    // placed before the date.
                    if (summarizedText != null && !summarizedText.isEmpty()) {
                        fileName = c.getPosition() + 1 + " " + senderId + NAME_FIELD_SEPARATOR + Utils.flattenString(sender) + NAME_FIELD_SEPARATOR + "summarization" + NAME_FIELD_SEPARATOR + Utils.dateTimeFormatter.format(new java.util.Date((long) (c.getDouble(2) * 1000)));
                        saveTextMessage(tempStorageFolder, messageId, fileName, summarizedText);
                    }
                }
                else if(MessageHeader.CONTENT_TYPES.IMAGE.equalStringType(contentType)) {
                    //save image in the current folder with its corresponding file and messageId: comment -> folder = conversationFolder

                    saveImageMessage(tempStorageFolder, messageId, fileName, ImageFileHelper.isGif(contentJson));

                }
                else if(MessageHeader.CONTENT_TYPES.TEXT.equalStringType(contentType)) {
                    // Released before writing; a failed write after this point shows up only in
                    // notFoundTextList, not in the latch.
                    saveCounter.countDown();
                    saveTextMessage(tempStorageFolder, messageId, fileName, c.getString(3));
                }
                c.moveToNext(); //move cursor to next row
            }

            // After a cancel, the loop stops early, and the rows from the current position to the
            // end are counted down here so await does not wait for rows never processed. After a
            // normal finish, the cursor is past the end and this loop does nothing.
            for(int i = c.getPosition(); i < c.getCount(); i++) {
                saveCounter.countDown();
            }

            c.close();

            try {
                // Blocks until every row has been released, including audio rows whose download or
                // decode is still running.
                saveCounter.await();

            } catch(InterruptedException e) {
                ErrorReporter.report(e);
                // An interrupt reports a failure but still falls through to the result handling
                // below.
                this.reportError();
            }

            // Each list is attached only when non-empty, so the keys of the posted map are exactly
            // the types that had failures.
            if(notFoundImageList.size() > 0) {
                unsucessFullSaveList.put(MessageHeader.CONTENT_TYPES.IMAGE, notFoundImageList);
            }

            if(notFoundAudioList.size() > 0) {
                unsucessFullSaveList.put(MessageHeader.CONTENT_TYPES.AUDIO, notFoundAudioList);
            }

            if(notFoundTextList.size() > 0) {
                unsucessFullSaveList.put(MessageHeader.CONTENT_TYPES.TEXT, notFoundTextList);
            }

            // Any failure ends the run here with success set to false, and the final 100 percent
            // progress post is skipped.
            if (unsucessFullSaveList.size() > 0) {
                this.prog.success = false;
                MessageBroker.postMessage("save_failed", unsucessFullSaveList, true);
                return;
            }
        }

        // Closes a cursor that returned no rows; the block above has already closed a non-empty
        // one.
        if(c != null && !c.isClosed()) c.close();
        // Reached on full success or when no rows matched; with no rows, total and current are
        // both 0 and the percentage is still forced to 100.
        this.prog.current = this.prog.total;
        this.prog.percentage = 100;
        MessageBroker.postMessage("export_progress", prog, this.messageId, false);
        MessageBroker.postMessage("export_progress", prog, this.threadId, false);
    }

    private void reportSaveProgress() {
        // Progress is derived from the latch: with total 10 and 4 counts left, current is 6 and
        // the percentage is round(600 / 10) = 60.
        this.prog.current = (int)(prog.total - saveCounter.getCount());
        this.prog.percentage = (int)Math.round((1.0 * this.prog.current * 100) / this.prog.total);
        // Posted twice, once keyed by the message id field and once by the thread id; the message
        // id is null unless setSaveMessageId was called.
        MessageBroker.postMessage("export_progress", prog, this.messageId, false);
        MessageBroker.postMessage("export_progress", prog, this.threadId, false);
    }

    private void clearPrevErrorList() {
        notFoundImageList.clear();
        notFoundAudioList.clear();
        notFoundTextList.clear();
        unsucessFullSaveList.clear();
    }

    /**
     * Store Text messages in a txt file and notify Media scanner about it.
     */
    private void saveTextMessage(File folder, String messageId, String fileName, String text) {
        // The caller counts down the latch for TEXT rows before calling this.
        if(folder == null || !folder.exists() ||
                TextUtils.isEmpty(fileName)) return;
        File fileToBeSaved = new File(folder, fileName + TEXT_FILE_POSTFIX);

        FileOutputStream streamToBeWriten = null;
        try {
            // createNewFile returns false when the file already exists, so a rerun into the same
            // folder leaves the earlier file untouched and records no failure.
            if(fileToBeSaved.createNewFile()) {
                streamToBeWriten = new FileOutputStream(fileToBeSaved);
                // The text is encoded with the platform default charset.
                streamToBeWriten.write(text.getBytes());
                streamToBeWriten.flush();
                // The media scan is requested only after a successful write and flush.
                Utils.setFileToBeScannedByMediaService("text/plain", fileToBeSaved.getAbsolutePath());
            }
        }
        catch(FileNotFoundException e) {
            // Each caught exception records the message id once; a failing close can add the same
            // id a second time.
            notFoundTextList.add(messageId);
        }
        catch(IOException e) {
            notFoundTextList.add(messageId);
        } finally {
            if(streamToBeWriten != null) {
                try {
                    streamToBeWriten.close();
                } catch (IOException e) {
                    notFoundTextList.add(messageId);
                }
            }
        }
    }

    private void saveImageMessage(File folder, String messageId, String fileName, boolean isGif) {
        // Counted down first, so every exit below, including the early returns, releases this
        // row's count exactly once.
        saveCounter.countDown();
        if(folder == null || !folder.exists() ||
                TextUtils.isEmpty(fileName)) return;
        // The helper picks the final name and extension from the isGif flag.
        String fullFileName = ImageFileHelper.getFileNameForImageId(fileName, isGif);

        File fileToBeSaved = new File(folder, fullFileName);
        ImageFileHelper imageHelper = new ImageFileHelper(messageId, fileToBeSaved.getAbsolutePath());
        // A null result is recorded as a missing image; otherwise the returned file is handed to
        // the media scanner.
        File tempFile = imageHelper.loadFile();

        if(tempFile == null) {
            this.notFoundImageList.add(messageId);
            return;
        }
        Utils.setFileToBeScannedByMediaService("image/jpeg", tempFile.getAbsolutePath());

    }

    /**
     * Goes through the mp3 download path. On a bad folder or name, or if starting the download
     * throws, the latch is counted down here because no callback will be attached to release it.
     */
    public void saveAudioMessage(final File folder, final String messageId, final String fileName, boolean saveRawPcm) {
        if(folder == null || !folder.exists() ||
                TextUtils.isEmpty(fileName)) {
            saveCounter.countDown();
            return;
        }

        try {
            this.saveMp3AudioFile(messageId, folder, fileName);
        }
        catch (Exception e) {
            // Covers the FileNotFoundException thrown when the callback cannot open its output
            // file.
            this.notFoundAudioList.add(messageId);
            saveCounter.countDown();
        }
    }

    /**
     * Fetch audio message from server in .mp3 format.
     */
    private int downloadMp3AudioFileFromLanvodex(String messageId, String fullFilePathWithNameOnly) throws FileNotFoundException {
        // The callback opens the output file immediately, so a path that cannot be written fails
        // here, before any request is made.
        Mp3AudioDownloaderCallback cb = new Mp3AudioDownloaderCallback(fullFilePathWithNameOnly);
        // Set after construction; the callback uses it to record this message if the download
        // fails.
        cb.exportMessageId = messageId;
        SessionManagerRequest request = getDownloadAudioFileRequestFromLanvodex(messageId, cb);
        // Requests the body in mp3 form, so the bytes are streamed straight into the .mp3 file
        // without local decoding.
        request.addQueryArg("format", "mp3");

        // Completion is signalled through the callback; saveMp3AudioFile ignores the status
        // returned here.
        return SessionManager.getInstance().request(request).getStatus();
    }

    private int downloadAudioFileFromLanvodex(String messageId, AudioMessageCache cache, File devFolder, final String fileNameWithoutExt) throws Exception {
        // The callback writes downloaded bytes into the cache's output stream and later decodes
        // from the same cache.
        AudioDownloaderCallback cb = new AudioDownloaderCallback(cache,
                ((AudioMessageCache.CachedOutputStream)cache.getOutputStream()),
                        fileNameWithoutExt, devFolder);
        SessionManagerRequest request = getDownloadAudioFileRequestFromLanvodex(
                messageId,
                cb
        );
        int status = SessionManager.getInstance().request(request).getStatus();
        // Any status other than executing or queued means the request did not start, so it is
        // cancelled without waiting and an exception is raised to the caller.
        if(status != SessionManagerRequest.STATUS_EXECUTING && status != SessionManagerRequest.STATUS_QUEUED) {
            SessionManager.getInstance().cancelRequest(request, false);
            throw new Exception("Network request fail: " + status);
        }
        return status;
    }

    private SessionManagerRequest getDownloadAudioFileRequestFromLanvodex(String messageId, RVNetClientDelegate cb) {
        // Shared by both download paths: the get_body endpoint is asked for the body of the given
        // message id, and responses go to the supplied delegate.
        SessionManagerRequest request = new SessionManagerRequest();
        request.setEndpoint("get_body");
        request.setSocketTimeout(1000 * 27);
        request.setDelegate(cb);
        request.addQueryArg("message_id", messageId);
        //overwrite the session key with an empty value
        request.addQueryArg("Rv_session_key", "");
        request.setScanMode(1);
        return request;
    }

    private String getExportedAudioFileDestination(File devFolder, final String fileNameWithoutExt) {
        // Example: folder /x and name n give /x/n.mp3.
        return devFolder.getAbsolutePath() + File.separator + fileNameWithoutExt + AUDIO_FILE_POSTFIX;
    }

    private RandomAccessFile getDevAudioFileDestination(File devFolder, final String fileNameWithoutExt, boolean storeAudioOnDevice) {
        // Returns null when raw storage is off or the file cannot be created or opened, so callers
        // have to null-check before writing.
        RandomAccessFile randomFile = null;

        if(storeAudioOnDevice) {
            try {
                File f = new File(devFolder.getAbsolutePath() + File.separator + fileNameWithoutExt + RAW_FILE_POSTFIX);

                if(!f.exists())
                    f.createNewFile();

                // Read-write mode does not truncate; the decoder overwrites an existing raw file
                // from offset zero.
                randomFile = new RandomAccessFile(devFolder.getAbsolutePath() + File.separator + fileNameWithoutExt + RAW_FILE_POSTFIX, "rw");
                return randomFile;
            } catch (FileNotFoundException fe) {
                Utils.handleException(logger, fe);
            } catch (IOException e) {
                Utils.handleException(logger, e);
            }
        }
        return null;
    }

    private void saveMp3AudioFile(String messageId, File destinationFolder, String fileName) throws FileNotFoundException {
        // Builds the target .mp3 path and starts the download; Mp3AudioDownloaderCallback fills
        // the file itself.
        String fullFilePathWithNameOnly = getExportedAudioFileDestination(destinationFolder, fileName);
        downloadMp3AudioFileFromLanvodex(messageId, fullFilePathWithNameOnly);
    }

    private void saveCachedAudioMessageFile(File devFolder, final String fileNameWithoutExt,
                                            AudioMessageCache cachedAudioMessage, boolean storeAudioOnDevice) {
        getExportedAudioFileDestination(devFolder, fileNameWithoutExt);

        // Null unless storeAudioOnDevice is set, which makes the raw PCM output below optional.
        RandomAccessFile randomAccessPcmFile = getDevAudioFileDestination(devFolder, fileNameWithoutExt, storeAudioOnDevice);
        byte[] pcmBuffer = new byte[AUDIO_CODEC_BUFFER_SIZE];

        MessageHeader messageHeader = new MessageHeader();
        messageHeader.setThreadId(this.threadId);
        messageHeader.setMessageId(this.messageId);

        // The codec setting depends only on whether the thread is a private hotline or a private
        // group chat.
        AudioCodecInterface audioCodec = Utils.isPrivateHotLine(this.threadId) || Utils.isPrivateGroupChat(this.threadId) ? new DefaultAudioCodecImpl(5) : new DefaultAudioCodecImpl(4);
        DTXExpanderInterface dtx = new DefaultDTXExpanderImpl(20L);

        FrameCodecInterface frameCodec = new DefaultFrameCodecImpl(this.messageId, this.threadId, 0,
                cachedAudioMessage);

        boolean isEOF = false;
        int rawFileOffset = 0;

        //decode frames; frame type 6 marks an expanded (silence) frame
        while(!isEOF) {
            AudioFrame frame;
            byte frameType;
            boolean expandedFrame = false;

            // While the DTX expander is filling a gap, frames come from it instead of the reader;
            // a null frame there cannot be decoded, so the missing frame is concealed.
            if(dtx.inExpansion()) {
                frame = dtx.getNextFrame();
                if(frame != null) {
                    frameType = 6;
                }
                else {
                    frameType = 6;
                    expandedFrame = true;
                }
            }
            else {
                frame = frameCodec.readFrame();

                // Negative types are signals from the reader rather than audio: -1 and -3 abort,
                // while -2 ends the loop after the current iteration.
                frameType = frame.getType();
                if(frameType == -1) { //network error
                    notFoundAudioList.add(this.messageId);
                    // Each abort path still counts the latch down once, so await in run can
                    // finish.
                    saveCounter.countDown();
                    return;
                }
                else if(frameType == -3) { //file not found
                    notFoundAudioList.add(this.messageId);
                    saveCounter.countDown();
                    return;
                }

                // Every frame read passes through the expander; if that starts an expansion, this
                // iteration conceals instead of decoding the frame.
                dtx.addFrame(frame);
                if(dtx.inExpansion()) {
                    expandedFrame = true;
                }
            }


            if(expandedFrame) {
                audioCodec.concealMissingFrame(6, pcmBuffer);
            }
            else {
                // Decodes into the shared buffer, overwriting the previous frame's samples.
                audioCodec.decodeFrame(frameType, frame.getData(), frame.getSize(), pcmBuffer);
            }


            // The end-of-stream frame has already gone through decode above and is still written
            // below before the loop stops.
            if(frameType == -2) { //end of stream
                isEOF = true;
            }

            if(storeAudioOnDevice && randomAccessPcmFile != null) {
                try {
                    // Frames are written back to back: after three frames the offset is 1920.
                    randomAccessPcmFile.seek(rawFileOffset);
                    randomAccessPcmFile.write(pcmBuffer);
                    rawFileOffset += AUDIO_CODEC_BUFFER_SIZE;
                } catch (IOException e) {
                    Utils.handleException(logger, e);
                }
            }
        }
        // Counted down once the whole stream is decoded; this is the audio row's only release on
        // the success path.
        saveCounter.countDown();

        //close RandomAccessFile
        if(storeAudioOnDevice && randomAccessPcmFile != null) {
            try {
                randomAccessPcmFile.close();
            } catch (IOException e) {
                Utils.handleException(logger, e);
            }
        }
    }

    /**
     * Helper class to hold the progress result and pass it back to the listeners attached via the message broker.
     */
    static public class ExportProgress {
        //contains all information needed to update progress
        public int total; //max bars.
        public int current; //current progress. total - current should give the max number of bars left to fill.

        public int percentage; //progress percentage.
        public boolean success; //false if there was a failure.
        /**
         * Absolute path of the conversation folder, set by run before any message is saved.
         */
        public String storageLocation;

        public ExportProgress(int current, int total, int percentage, boolean success, String location) {
            this.total = total;
            this.current = current;
            this.percentage = percentage;
            this.success = success;
            this.storageLocation = location;
        }
    }

    /**
     * Streams an mp3 response into one file and releases the row's latch count on either success
     * or failure; SessionManager invokes its methods.
     */
    private class Mp3AudioDownloaderCallback implements RVNetClientDelegate {
        private final String outputFilePath;
        private final FileOutputStream audioFileOutputStream;
        private String exportMessageId;
        /**
         * Set by a failed chunk write and read when the request completes, which turns an
         * otherwise successful response into a failure.
         */
        private volatile boolean writeFailed = false;
        public Mp3AudioDownloaderCallback(String outputFilePath) throws FileNotFoundException {
            this.outputFilePath = outputFilePath;
            // FileOutputStream creates or truncates the file, or throws FileNotFoundException if
            // it cannot be opened, which aborts this message before any request is sent.
            audioFileOutputStream = new FileOutputStream(new File(outputFilePath));
        }

        @Override
        public void didSuccessfullyConnect(SessionManagerRequest request) {

        }

        @Override
        public void didReceiveChunk(SessionManagerRequest request, int statusCode, byte[] chunk) {
            try {
                // The second argument is used as the number of valid bytes in chunk.
                audioFileOutputStream.write(chunk, 0, statusCode);
            } catch (IOException ex) {
                writeFailed = true;
                ErrorReporter.report(ex);
            }
        }

        @Override
        public void didReceiveJSONObject(SessionManagerRequest request, JSONObject json) {

        }

        @Override
        public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest request, int statusCode, String responseString) {
            if(writeFailed) {
                // Routes through the failure path, so the stream is closed, the id is recorded and
                // the latch is counted down once.
                didFailWithError(request, null, statusCode);
                return null;
            }
            //report to media scanner once all data is saved
            Utils.setFileToBeScannedByMediaService("audio/mp3", outputFilePath);
            try {
                // Counted down before progress is reported, so the posted figures include this
                // message.
                saveCounter.countDown();
                VoxExportRunnable.this.reportSaveProgress();

                audioFileOutputStream.close();
            } catch (IOException ex) {
                Utils.handleException(logger, ex);
            }
            return null;
        }

        @Override
        public void didFailWithError(SessionManagerRequest request, String errorMessage, int statusCode) {
            try {
                ErrorReporter.report(new Exception("Mp3AudioDownloaderCallback didFailWithError outputFilePath = " + outputFilePath));
                // Closes the partial file; the file stays on disk and is not removed here.
                audioFileOutputStream.close();
            } catch (IOException ex) {
                Utils.handleException(logger, ex);
            }
            failedToDownload();
        }

        private void failedToDownload() {
            // Uses the id set after construction; each failure releases this row's count once and
            // then posts progress.
            VoxExportRunnable.this.notFoundAudioList.add(exportMessageId);
            VoxExportRunnable.this.saveCounter.countDown();
            reportSaveProgress();
        }
    }

    private class AudioDownloaderCallback implements RVNetClientDelegate {
        /**
         * Downloaded bytes go into the audio cache instead of a file; decoding to PCM happens
         * after the download completes.
         */
        final AudioMessageCache.CachedOutputStream cachedOutputStream;
        private final String outputFileName;
        AudioMessageCache audioCache;
        private final File conversationFolder;


        public AudioDownloaderCallback(AudioMessageCache audioCache, AudioMessageCache.CachedOutputStream cachedOutputStream,
                                       String outputFileName, File conversationFolder) {
            this.audioCache = audioCache;
            this.cachedOutputStream = cachedOutputStream;
            this.outputFileName = outputFileName;
            this.conversationFolder = conversationFolder;
        }

        @Override
        public void didSuccessfullyConnect(SessionManagerRequest request) {

        }

        @Override
        public void didReceiveChunk(SessionManagerRequest request, int statusCode, byte[] chunk) {
            try {
                // Write errors are only logged here, unlike the mp3 callback, which marks the
                // download as failed.
                cachedOutputStream.write(chunk, 0, statusCode);
            } catch (IOException ex) {
                Utils.handleException(logger, ex);
            }
        }

        @Override
        public void didReceiveJSONObject(SessionManagerRequest request, JSONObject json) {

        }

        @Override
        public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest request, int statusCode, String responseString) {
            try {
                // Flushes pending bytes, marks the cache complete only if anything was written,
                // then switches it from writing to reading and resets it so the frame reader
                // starts at the beginning.
                audioCache.flush();

                AudioMessageCache.CachedOutputStream cs = ((AudioMessageCache.CachedOutputStream)audioCache.getOutputStream());
                if(cs != null) { //this should always be true.
                    if(cs.getWritePos() > 0) {
                        audioCache.markWrittenToEnd();
                    }
                }
                audioCache.attachDetachWriter(false);
                audioCache.attachDetachReader(true);
                audioCache.resetReaderWriter(true);

                // Decoding runs on a high-priority background executor, so this callback returns
                // at once; the latch is released inside saveCachedAudioMessageFile.
                LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(() -> {
                    try {
                        saveCachedAudioMessageFile(conversationFolder, outputFileName,
                                audioCache,
                                false); //dev option for extra audio file

                        // Progress is reported after decoding, once the latch has been counted
                        // down.
                        reportSaveProgress();
                    } catch (Exception e) {
                        Utils.handleException(logger, e);
                    }
                });
            } catch (IOException e) {
                Utils.handleException(logger, e);
                return null;
            }
            return null;
        }

        @Override
        public void didFailWithError(SessionManagerRequest request, String errorMessage, int statusCode) {
            // messageId here resolves to the outer runnable's field, which is set only when
            // exporting a single message.
            VoxExportRunnable.this.notFoundAudioList.add(messageId);
            VoxExportRunnable.this.saveCounter.countDown();
            reportSaveProgress();
        }
    }
}
