/*
 * Keeps downloaded and recorded voice-message audio under the app cache directory, one folder per
 * message at messages/message_<id>, and builds upload streams over it. One instance, built by
 * getInstance, registers with StorageManager as the audio store, so purge requests by id or by age
 * arrive at purgeData and delete files there. setActiveRecorder and clearActiveRecorder mark the
 * message being captured. While it is set, length, isRecordingThis and getInputStreamForMessageId
 * read that message from the recorder's live cache instead of disk. Upload resume points come from
 * a JSON map installed by setUploadOffsets.
 */
package com.norvibex.lanvodex.AudioControl;

import android.os.Bundle;

import com.norvibex.lanvodex.AudioControl.Record.AudioMessageRecorder;
import com.norvibex.lanvodex.AudioControl.Record.HeaderPlusBodyUploadInputStream;
import com.norvibex.lanvodex.StorageControl.AbstractStorageClientClasses;
import com.norvibex.lanvodex.StorageControl.STORAGE_TYPES;
import com.norvibex.lanvodex.StorageControl.StorageManager;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.RVLog;

import java.io.File;
import java.io.FileFilter;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioCache extends AbstractStorageClientClasses {

    private static final String audioDirPathName = "messages";
    private static final String messagePrefix = "message_";
    private static final String messageParts = "parts";
    /**
     * Slack in bytes that isDownloadedFully allows between the on-disk size and the expected
     * total.
     */
    public static final int DOWNLOAD_COMPLETE_TOLERANCE_BYTES = 128;


    private static RVLog logger = new RVLog("AudioCache");
    private static volatile AudioCache instance = null;
    /**
     * Resolved once at class load from the application context, so that context must exist before
     * AudioCache is first touched; every message path is built below this directory.
     */
    private static String dirPath = LanvodexApplication.getContext().getCacheDir().getAbsolutePath();
    /**
     * Read without locking by several methods; volatile makes a recorder set on one thread visible
     * to readers on other threads.
     */
    private volatile AudioMessageRecorder activeRecorder = null;
    /**
     * Maps a message id to a JSON object whose "length" field is used as the upload resume
     * position; setUploadOffsets replaces the whole map.
     */
    private volatile JSONObject uploadOffsets = new JSONObject();
    public static final int MIC_BOOST_LOW = 1;
    public static final int MIC_BOOST_MEDIUM = 2;
    public static final int MIC_BOOST_HIGH = 4;

    private StorageManager mStorageManager;

    /**
     * Creates the cache directory if it is absent and logs whether mkdirs worked, then registers
     * this instance with StorageManager under DATA_TYPE_AUDIO so purge requests reach purgeData.
     */
    private AudioCache(){
        if (!new File(dirPath).exists()) {
            if(!new File(dirPath).mkdirs()){
                if(Debug.AudioCache.logLevel<= RVLog.LOG_ERR)
                    logger.err("AudioCache.AudioCache: dir not created");
            }
            else if(Debug.AudioCache.logLevel<= RVLog.LOG_INFO)
                logger.info("mkdirs: AudioCache");
        }
        mStorageManager = StorageManager.getInstance();
        registerToStorageManager(mStorageManager);
    }

    /**
     * Synchronized so two threads calling at once cannot each build and register a separate
     * instance.
     */
    public static synchronized AudioCache getInstance(){
        if(instance == null)
            instance = new AudioCache();
        return instance;
    }

    public static String getMessageDirPath(String messageId){
        return AudioCache.dirPath + File.separator + audioDirPathName + File.separator + messagePrefix + messageId;
    }

    /**
     * For id "abc" this yields <cache>/messages/message_abc/parts/0, the first part file inside
     * the message folder.
     */
    public static String getMessagePath(String messageId){
        return AudioCache.getMessageDirPath(messageId) + File.separator + messageParts + File.separator + "0";
    }

    /**
     * Returns -1 when messageId is the one being recorded, since its size is still growing;
     * otherwise the offline size from AudioMessageCache, cast to int. A recorder whose message id
     * is null counts as not recording this message.
     */
    public int length(String messageId) {
        int length = 0;

        String recordingMsgId = "";
        if (activeRecorder != null) {
            recordingMsgId = activeRecorder.getMessageId();
        }
        if (recordingMsgId == null || !recordingMsgId.equals(messageId)) {
            long len = AudioMessageCache.offlineSize(messageId);
            length = (int) len;
            if(Debug.AudioCache.logLevel <= RVLog.LOG_INFO)
                logger.info("length offlineSize: " + length);
            return length;
        }
        else {
            length = -1;
            if(Debug.AudioCache.logLevel <= RVLog.LOG_INFO)
                logger.info("length is recording: " + length);
            return length;
        }
    }

    public void setActiveRecorder(AudioMessageRecorder recorder){
        activeRecorder = recorder;
    }
    public void clearActiveRecorder(){
        activeRecorder = null;
    }

    public boolean isRecordingThis(String msgId){
        if(activeRecorder != null){
            String recMsgId = activeRecorder.getMessageId();
            if(recMsgId.equals(msgId))
                return true;
        }
        return false;
    }

    public AudioMessageCache getRecordingCache(){
        if( activeRecorder != null )
            return activeRecorder.getCache();
        return null;
    }

    @SneakyThrows
    public HeaderPlusBodyUploadInputStream getInputStreamForMessageId(String messageId, String header){

        AudioMessageCache cache;

        if(Debug.AudioCache.logLevel <= RVLog.LOG_INFO)
            logger.info("getInputStreamForMessageId msgId = " + messageId);

        //check if this is recording
        AudioMessageRecorder recorder = activeRecorder;
        // recorder is a local copy of activeRecorder, so the id check and getCache use the same
        // recorder even if another thread clears the field meanwhile.
        if(recorder != null && recorder.getMessageId().equals(messageId)){
            //if recording get recorder's cache
            if(header != null){
                cache = recorder.getCache();

                if(Debug.AudioCache.logLevel <= RVLog.LOG_INFO)
                    logger.info("updateLengthOnCachedHeaders Record-> activeRecorder header len =" + header.length());
                // A failure to reset the live cache is only logged; the offset is still applied
                // and the stream is still returned.
                try {
                    cache.attachDetachReader(true);
                    cache.resetReaderWriter(true);
                } catch (Exception e) {
                    if(Debug.AudioCache.logLevel <= RVLog.LOG_ERR)
                        logger.err("getInputStreamForMessageId reader reset failed: " + e.getMessage());
                }
                // An offset of 0, which is also the result when no entry exists for this id,
                // leaves the reader where the reset put it. A stored length of 4096 moves the
                // reader to byte 4096, so the bytes before it are not sent again.
                int offset = getUploadOffset(messageId);
                if(offset > 0)
                    cache.setReadPosition(offset);
                // true marks the body as the live recording cache; the temp-cache branch below
                // passes false.
                return new HeaderPlusBodyUploadInputStream(new JSONObject(header), recorder.getCache(), true);
            }
            else{
                return null;
            }
        }
        else {
            //if not recording create temp cache
            cache = new AudioMessageCache(messageId);
            // Unlike the recording branch, any setup failure here returns null instead of a
            // stream.
            try {
                cache.attachDetachReader(true);
                cache.resetReaderWriter(true);
                int offset = getUploadOffset(messageId);
                if(offset > 0)
                    cache.setReadPosition(offset);
            } catch (Exception e) {
                if(Debug.AudioCache.logLevel <= RVLog.LOG_ERR)
                    logger.err("getInputStreamForMessageId cache setup failed: " + e.getMessage());
                return null;
            }

            return new HeaderPlusBodyUploadInputStream(new JSONObject(header), cache, false);
        }
    }




    /*
     * Delete the audio files downloaded for this messageId.
     * */
    private void removeThisFromFilesystem(String messageId){
        if(Debug.AudioCache.logLevel <= RVLog.LOG_INFO)
            logger.info("removeThisFromFilesystem called: ");
        // Same folder that getMessageDirPath builds; deleteDir removes the files under it but
        // keeps the folders themselves.
        String filedirpath = dirPath + File.separator + audioDirPathName + File.separator + messagePrefix + messageId;
        File filedir = new File(filedirpath);

        deleteDir(filedir, null);
    }

    /*
     * Iterate thru the listOfMsgIds and delete the audio content associated with them.
     * */
    private void removeTheseFromFilesystem(JSONArray listOfMsgIds){
        String msgId;
        File filedir;
        String filedirprefix = dirPath + File.separator + audioDirPathName + File.separator + messagePrefix;
        File basedir = new File(dirPath);
        // Only whether the listing is null is used: if the cache directory cannot be listed, no id
        // is processed.
        File[] files = basedir.listFiles();
        if(files != null){
            for (int i=0; i<listOfMsgIds.length(); i++) {
                try {
                    // An entry that is not a string is logged and skipped, and the remaining ids
                    // are still processed.
                    msgId = listOfMsgIds.getString(i);
                    filedir = new File(filedirprefix + msgId);
                    if (filedir.exists()) {
                        if(Debug.AudioCache.logLevel <= RVLog.LOG_INFO)
                            logger.info("removeTheseFromFilesystem: deleting message:" + msgId);
                        deleteDir(filedir, null);
                    }
                } catch (JSONException e) {
                    if(Debug.AudioCache.logLevel <= RVLog.LOG_ERR)
                        logger.err("removeTheseFromFilesystem exception=" + e.getMessage());
                }
            }
        }
    }

    // Deletes the files below dir; directories themselves are kept
    private void deleteDir(File dir, FileFilter msgAge) {
        // The filter applies only to entries directly inside dir; subdirectories are walked with a
        // null filter, so every file under a matching folder is removed. In the age sweep, the
        // filter picks message_<id> folders and each picked folder is then emptied.
        File[] files = dir.listFiles(msgAge);

        if(files != null) {
            for (File f : files) {
                if(f.exists()) {
                    if (f.isDirectory()) {
                        deleteDir(f, null);
                    } else {
                        long length = f.length();
                        if(Debug.AudioCache.logLevel <= RVLog.LOG_INFO) {
                            logger.info("removing audio cache file: filename= " + f.getName() + " filesize= " + length);
                        }
                        f.delete();
                    }
                }
            }
        }

    }

    public void setUploadOffsets(JSONObject jsonObject) {
        uploadOffsets = jsonObject;
    }

    /**
     * Returns the "length" field of msgId's entry, or 0 when there is no entry or the field is
     * missing; callers use it as a read position. The JSONException handler covers toString(1) in
     * the debug log.
     */
    public int getUploadOffset(String msgId) {
        JSONObject offsetObj = uploadOffsets.optJSONObject(msgId);
        if (offsetObj != null) {
            try {
                if(Debug.AudioCache.logLevel <= RVLog.LOG_DBG)
                    logger.dbg(offsetObj.toString(1));
                int totalLength = offsetObj.optInt("length", 0);
                if(Debug.AudioCache.logLevel <= RVLog.LOG_DBG)
                    logger.dbg("getUploadOffset: msgId:" + msgId + " length_remaining:" + totalLength);
                return totalLength;
            } catch (JSONException e) {
                if(Debug.AudioCache.logLevel <= RVLog.LOG_ERR)
                    logger.err("getUploadOffset failed:" + e.getMessage());
            }
        }
        return 0;
    }

    /**
     * Age-based sweep submitted to StorageManager's task executor; _expiryTime is a span in
     * milliseconds, not a point in time.
     */
    private class AudioCleanup implements Runnable {

        private final long _expiryTime;

        AudioCleanup(long expiryTime){
            _expiryTime = expiryTime;
        }

        @Override
        public void run() {
            // Turns the span into a cutoff: an expiry of 2592000000 ms (30 days) gives now minus
            // 30 days, and MinAgeFilter uses that cutoff to pick which folders under messages are
            // emptied.
            long minAge = System.currentTimeMillis() - _expiryTime;
            deleteDir(new File(dirPath + File.separator + audioDirPathName), new StorageManager.MinAgeFilter(minAge, true));

        }
    }

    /**
     * Returns before the sweep runs, since cleanup is only submitted as a task.
     */
    private void purgeCache(long msgAge) {
        mStorageManager.executeTask(new AudioCleanup(msgAge));
    }

    /**
     * Rounds offset as a percentage of totalLength to the nearest whole number: offset 1 of 3
     * gives 33.33 + 0.5, cast to 33; offset 1 of 200 gives 0.5 + 0.5 = 1. A totalLength of 0 falls
     * back to the message's offline size. If that is also 0, the float division gives NaN or
     * Infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
     */
    public static int getPercentage(int offset, int totalLength, String msgId) {
        if(Debug.AudioCache.logLevel <= RVLog.LOG_DBG)
            logger.dbg("getPercentage callback with, offset:" + offset);
        if (totalLength == 0) {
            totalLength = (int) AudioMessageCache.offlineSize(msgId);
        }
        float ratio = ((float)offset * 100) / ((float) totalLength);
        if(Debug.AudioCache.logLevel <= RVLog.LOG_DBG)
            logger.dbg("getPercentage callback with, ratio:" + ratio);
        return (int) (ratio + 0.5);
    }


    public void scheduleCleanup(){
        // 30 days
        StorageManager.getInstance().executeTask(new AudioCleanup(2592000000L));
    }

    @Override
    public STORAGE_TYPES getStorageType() {
        return STORAGE_TYPES.DATA_TYPE_AUDIO;
    }

    /**
     * Reads the request from the bundle: "remove_from" selects the action (3001 if absent),
     * "msg_id" holds one id, "msg_ids" holds a JSON array string of ids, and "timestamp" is the
     * age span in ms for 3003, defaulting to 30 days. Returns false for a null bundle, an unknown
     * action or an unparsable id list.
     */
    @Override
    public boolean purgeData(Bundle dataBundle) {
        int requestType;
        String msgId;
        String listOfMsgIds;
        long msgAge;
        if(Debug.AudioCache.logLevel <= RVLog.LOG_INFO)
            logger.info("purgeData called: ");


        if(dataBundle == null){
            if(Debug.AudioCache.logLevel <= RVLog.LOG_ERR)
                logger.err("purgeData called with NULL Bundle");
            return false;
        }
        //initialize
        requestType = dataBundle.getInt("remove_from", 3001);
        msgId = dataBundle.getString("msg_id");
        listOfMsgIds = dataBundle.getString("msg_ids");
        msgAge = dataBundle.getLong("timestamp", 2592000000L);

        switch (requestType){
            // Removes the audio of the given message id(s)
            case 3001:
                // A single id and a list may both be given. The single id is removed first, so an
                // unparsable list still leaves that removal done even though the method returns
                // false.
                if(msgId != null ) {
                    removeThisFromFilesystem(msgId);
                }
                if(listOfMsgIds != null){
                    try {
                        removeTheseFromFilesystem(new JSONArray(listOfMsgIds));
                    } catch (JSONException e) {
                        if(Debug.AudioCache.logLevel <= RVLog.LOG_ERR)
                            logger.err("JSON exception" + e.getMessage());
                        return false;
                    }
                }
                break;

            // Removes audio files older than msgAge. Default msgAge is 30 days.
            case 3003:
                // The true returned afterwards only means the sweep was queued.
                purgeCache(msgAge);
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void registerToStorageManager(StorageManager storageManager) {
        if(storageManager != null)
            storageManager.registerStorageCache(STORAGE_TYPES.DATA_TYPE_AUDIO, this);
    }

    @Override
    public void unregisterToStorageManager(StorageManager storageManager) {
        if(storageManager != null)
            storageManager.unregisterStorageCache(STORAGE_TYPES.DATA_TYPE_AUDIO);
    }

    /**
     * Requires an END marker file in the message folder. With totalFrames of 0 or less, the marker
     * alone counts as complete; otherwise the offline size plus 128 must reach totalFrames. With
     * totalFrames 10000, 9900 bytes on disk gives 10028, which counts as complete; 9800 bytes
     * gives 9928, which does not.
     */
    public boolean isDownloadedFully(String messageId, int totalFrames) {
        String filedirpath = dirPath + File.separator + audioDirPathName + File.separator + messagePrefix + messageId;
        File markerFile = new File(filedirpath + File.separator + "END");
        if (!markerFile.exists()){
            return false;
        }
        if (totalFrames <= 0)
            return true;
        // Check for off-by-a-few-bytes errors
        long startLen = AudioMessageCache.offlineSize(messageId);
        if(Debug.AudioCache.logLevel <= RVLog.LOG_INFO)
            logger.info("isDownloadedFully: offline start:" + startLen + " total:" + totalFrames);
        if (startLen + DOWNLOAD_COMPLETE_TOLERANCE_BYTES >= totalFrames) {
            return true;
        }
        if(Debug.AudioCache.logLevel <= RVLog.LOG_ERR)
            logger.err("audio download length mismatch: " + startLen+ " expected " + totalFrames);
        return false;

    }

}
