/*
 * Presents the message rows of one conversation thread as an editable Android cursor. Each row is
 * an Object[], either copied from a database cursor or built from a pending MessageHeader. Rows
 * sit in a list ordered by timestamp (ascending, or descending when "desc" is given) and are
 * indexed by message id in a map. The constructor merges the source cursor with the thread's
 * pending messages through insert, which updates a row whose id is already present and otherwise
 * appends. Later changes arrive through insert(List), updateCurrentRow and the private update
 * paths, and each add or update recomputes the grouping columns of the affected row and its
 * neighbours. createMessageHeader turns a row back into a MessageHeader, using the same fixed
 * column indices that the two getColumnValues methods write.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.gson.reflect.TypeToken;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessageControl.MessageMention;
import com.norvibex.lanvodex.MessageControl.MessageMeta;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.billing.Base64;
import com.norvibex.lanvodex.billing.Base64DecoderException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The code reads source columns at fixed indices up to 55 and writes extra values at indices 56 to
 * 60, so every row must have at least 61 entries for copying and grouping to work.
 */
public class MutableMatrixCursor extends AbstractCursor
{
  /**
   * Results returned by updateRow and updateCurrentRow: INSERT_ROW when the row was moved to a new
   * sorted position, UPDATE_ROW when it was overwritten in place, and NO_OPERATION when the
   * position was out of range.
   */
  public static final int INSERT_ROW = 0;
  public static final int UPDATE_ROW = 1;
  public static final int NO_OPERATION = 2;

  /**
   * Largest change in the column 3 timestamp that updateRow still treats as an in-place update; a
   * larger shift removes the row and reinserts it.
   */
  @VisibleForTesting static final int MAX_TIMESTAMP_DIFF_SECONDS = 1;
  /**
   * Largest distance between a row's timestamp and its group's starting timestamp (column 58) for
   * the row to join that group; see isInSameGroup.
   */
  @VisibleForTesting static final int MAX_GROUP_INTERVAL_SECONDS = 60;

  private static final RVLog logger = new RVLog("MutableMatrixCursor");
  /**
   * getColumnNames appends these names after the source cursor's own column names, adding exactly
   * five columns.
   */
  private static final String[] MESSAGES_CURSOR_EXTRA_COLUMNS = 
    {
      "cursor_timestamp_description", "cursor_group_start_message_id",
      "cursor_group_first_element", "cursor_group_last_element", 
      "cursor_group_start_message_timestamp"
    };

  //Type definition for Gson
  private static final Type MESSAGE_MENTION_ARRAY_LIST_TYPE = 
    new TypeToken<ArrayList<MessageMention>>() { }.getType();
  
  /**
   * Holds the source column names followed by the extra ones; columnCount is the row length that
   * insert and updateRowAtPosition demand.
   */
  private final String[] columnNames;
  private final int columnCount;
  /**
   * Maps a message id to its index in data. Entries must be refreshed whenever rows shift, which
   * updateCursorToPositionMap does. Reads and writes through the helper methods lock on this map.
   */
  private final HashMap<String, Integer> messageIdToCursorPos = new HashMap<>();

  /**
   * Rows in display order: cursor position i is data.get(i).
   */
  protected List<Object[]> data;
  /**
   * Holds 1 for ascending and -1 for descending; it is multiplied into every timestamp comparison.
   */
  private int sortOrder;
  
  public MutableMatrixCursor(Cursor cur, String threadId, int toAdd)
  {
    this(cur, threadId, toAdd, "asc");
  }

  public MutableMatrixCursor(Cursor cur, String threadId, int toAdd, String sortOrder)
  {
    this(cur, threadId, toAdd, sortOrder, true);
  }

  /**
   * toAdd only sets a floor on the list's initial capacity and is raised to at least 1. Any
   * sortOrder other than "desc", including null, gives ascending order. merge walks both inputs
   * once, so the cursor and the pending messages are expected to arrive in the chosen order
   * already.
   */
  public MutableMatrixCursor(Cursor cur, String threadId, int toAdd, String sortOrder,
                             boolean includePending)
  {
    columnNames = getColumnNames(cur.getColumnNames());
    columnCount = columnNames.length;
    if (toAdd < 1) toAdd = 1;
    this.sortOrder = StringUtils.equals(sortOrder, "desc") ? -1 : 1;
    Collection<MessageHeader> pendingMessages;
    if (includePending)
    {
      pendingMessages = getSortedPendingMessages(threadId);
    }
    else
    {
      pendingMessages = new ArrayList<>();
    }

    data = new ArrayList<>(
      Math.max(cur.getCount() + pendingMessages.size(), toAdd));
    merge(cur, pendingMessages);
  }

  /**
   * Looks up the row index in the id map and guards against an index past the end of the list. It
   * then builds a new MessageHeader from the row, and returns null when the id is unknown.
   */
  @Nullable
  public MessageHeader getMessageHeaderForMessageId(@NonNull String messageId)
  {
    int pos = getCursorPositionForMessageId(messageId);
    if (pos == -1) return null;
    if(data == null || pos >= data.size()) return null;
    
    Object[] rowValues = data.get(pos);
    if (rowValues == null) return null;
    return createMessageHeader(rowValues);
  }

  /**
   * Reads a row by fixed column index, so a row produced by either getColumnValues method
   * round-trips. The casts assume each text column holds a String or null. Reads that are wrapped
   * in try blocks report the error and set a fallback value instead of failing the whole header.
   */
  private static MessageHeader createMessageHeader(@NonNull Object[] rowValues)
  {
    MessageHeader messageHeader = new MessageHeader();
    messageHeader.setRowId(safeLong(rowValues[0]));
    messageHeader.setMessageId((String) rowValues[1]);
    messageHeader.setThreadId((String) rowValues[2]);
    messageHeader.setDurationMs(safeInt(rowValues[9]));
    messageHeader.setDurationBytes(safeInt(rowValues[10]));

    messageHeader.setTimestamp(safeDouble(rowValues[3]));
    messageHeader.setFrom((String) rowValues[4]);
    try {
      messageHeader.setSenderName(((String) rowValues[41]));
    }
    catch(Exception e) {
      ErrorReporter.report(e);
      messageHeader.setSenderName("");
    }

    try {
      messageHeader.setTranscriptionInitiated(safeInt(rowValues[43]) == 1);
    }
    catch(Exception e) {
      ErrorReporter.report(e);
      messageHeader.setTranscriptionFailed(true);
    }

    try {
      messageHeader.setTranscriptionCompleted(safeInt(rowValues[44]) == 1);
    }
    catch(Exception e) {
      ErrorReporter.report(e);
      messageHeader.setTranscriptionFailed(true);
    }
    
    try {
      messageHeader.setTranscriptionFailed(safeInt(rowValues[45]) == 1);
    }
    catch(Exception e) {
      ErrorReporter.report(e);
      messageHeader.setTranscriptionInitiated(false);
    }

    messageHeader.setSummarizationInitiated(safeInt(rowValues[48]) == 1);

    messageHeader.setSummarizationCompleted(safeInt(rowValues[49]) == 1);

    messageHeader.setSummarizationFailed(safeInt(rowValues[50]) == 1);

    messageHeader.setSummarizedText(((String) rowValues[47]));

    messageHeader.setBody((String) rowValues[5]);
    messageHeader.setConsumed(safeInt(rowValues[7]) == 1);
    messageHeader.setMsgDecrFailed(safeInt(rowValues[38]) == 1);
    messageHeader.setType(MessageHeader.getContentTypeFromString(
      (String) rowValues[16]));

    MessageHeader.CONTENT_TYPES type = messageHeader.getType();
    // Media keys are decoded only for private-chat threads whose content type uses AES keys.
    // Column 35 holds the key and column 36 the IV, and the extra key column is chosen by content
    // type.
    if (Utils.isPrivateChat(messageHeader.getThreadId()) && type.usesAesKeys())
    {
      try {
        messageHeader.setAesKey(getBase64EncodedByteArray(rowValues, 35));
        messageHeader.setIv(getBase64EncodedByteArray(rowValues, 36));
        switch (type)
        {
          case IMAGE:
          {
            messageHeader.setSha256Key(getBase64EncodedByteArray(rowValues, 39));
            break;
          }
          case VIDEO:
          {
            messageHeader.setSha256Key(getBase64EncodedByteArray(rowValues, 39));
            messageHeader.setThumbnailSha256Key(getBase64EncodedByteArray(rowValues, 40));
            break;
          }
          case AUDIO:
          {
            messageHeader.setHmacKey(getBase64EncodedByteArray(rowValues, 37));
            break;
          }
          default:
            break;
        }
      } catch(Exception e) {
        logger.e("Failed to load AES Media Keys for " + messageHeader.getMessageId());
        messageHeader.setAesKey(null);
        messageHeader.setIv(null);
        messageHeader.setHmacKey(null);
        messageHeader.setSha256Key(null);
        messageHeader.setThumbnailSha256Key(null);
      }
    }
    // A message not marked consumed in column 7 still counts as consumed when column 23 (stored
    // below as the read flag) is 1, except for audio messages.
    if (!messageHeader.isConsumed())
    {
      messageHeader.setConsumed(safeInt(rowValues[23]) == 1 &&
                                  type != MessageHeader.CONTENT_TYPES.AUDIO);
    }
    messageHeader.setPostedTime(safeDouble(rowValues[15]));
    messageHeader.setGeoString((String) rowValues[20]);

    //This is to set mixInfo
    if(rowValues[12] != null && ((String)rowValues[12]).length() > 0)
    {
      try
      {
        messageHeader.setMixInfo(new JSONObject((String)rowValues[12]));
      }
      catch (JSONException ex)
      {
        logger.e(ex);
        messageHeader.setMixInfo(null);
      }
    }
    
    messageHeader.setSubType((String) rowValues[17]);
    messageHeader.setTalkMode(MessageHeader.getTalkModeTypeFromString((String)rowValues[18]));
    // Tags are stored before toa is parsed. A missing toa makes optString return an empty string,
    // which Long.parseLong rejects, so the tags are kept but time of arrival stays unset; every
    // failure here is ignored.
    try {
      if (rowValues[13] != null) {
        String jsonString = (String) rowValues[13];
        if (jsonString.length() != 0) {
          JSONObject tagsObj = new JSONObject(jsonString);
          messageHeader.setTags(tagsObj);
          messageHeader.setTimeOfArrival(Long.parseLong(messageHeader.getTags().optString("toa")));
        }
      }
    } catch (Exception ex) {}

    messageHeader.setUploadStatus(safeInt(rowValues[22]));
    // Column 21 feeds both the boolean downloaded flag, which is true only for 1, and the raw
    // download status.
    messageHeader.setDownloaded(safeInt(rowValues[21]) == 1);
    messageHeader.setDownloadStatus(safeInt(rowValues[21]));
    messageHeader.setRevoxMessageID((String) rowValues[28]);
    messageHeader.setRevoxJSON((String) rowValues[29]);
    messageHeader.setRepliesToJSON((String) rowValues[46]);
    messageHeader.setContentJson((String) rowValues[30]);
    messageHeader.setContentId((String) rowValues[34]);
    messageHeader.setNotificationType((String) rowValues[42]);

    MessageMeta meta = messageHeader.getMeta();
    meta.setRead(safeInt(rowValues[23]) == 1);
    meta.setDelivered(safeInt(rowValues[24]) == 1);

    // The raw recall JSON is stored whenever it is non-empty, even when it fails to parse and no
    // recall user id is set.
    String recallJson = (String) rowValues[31];
    if (!StringUtils.isEmpty(recallJson))
    {
      try
      {
        JSONObject jsonObject = new JSONObject(recallJson);
        meta.setRecallUserId(jsonObject.optString("from"));
      }
      catch (JSONException e)
      {
        // skip
      }
      messageHeader.setRecallJSON(recallJson);
    }
    meta.setHidden(safeInt(rowValues[8]) == 1);

    String readersStr = (String) rowValues[25];
    String deliveriesStr = (String) rowValues[26];
    String mentionsJsonStr = (String) rowValues[32];
    String likesStr = (String) rowValues[33];

    if (readersStr == null) readersStr = "";
    if (deliveriesStr == null) deliveriesStr = "";
    if (mentionsJsonStr == null) mentionsJsonStr = "";
    if (likesStr == null) likesStr = "";

    // Readers, deliveries and likes use the flat text written by buildStringRepresentation: keys
    // and numbers alternating, separated by commas. For "a,1.5,b,2" the loop reads the pairs
    // (a,1.5) and (b,2.0). A trailing key without a value ends the loop, a pair whose value is not
    // a number is skipped, and text with no comma yields one entry and is ignored.
    String[] entries = readersStr.split(",");
    if (entries.length > 1)
    {
      for (int index = 0; index < entries.length; index += 2)
      {
        int valueIndex = index + 1;
        if (valueIndex >= entries.length) break;
        try
        {
          String key = entries[index];
          double value = Double.parseDouble(entries[valueIndex]);
          meta.getReaders().put(key, value);
        } catch (NumberFormatException e)
        {
        }
      }
    }

    // Deliveries are parsed with the same pairing rules as readers.
    entries = deliveriesStr.split(",");
    if (entries.length > 1)
    {
      for (int index = 0; index < entries.length; index += 2)
      {
        int valueIndex = index + 1;
        if (valueIndex >= entries.length) break;
        try
        {
          String key = entries[index];
          double value = Double.parseDouble(entries[valueIndex]);
          meta.getDeliveries().put(key, value);
        } catch (NumberFormatException e)
        {
        }
      }
    }

    // Likes are parsed with the same pairing rules as readers.
    entries = likesStr.split(",");
    if (entries.length > 1)
    {
      for (int index = 0; index < entries.length; index += 2)
      {
        int valueIndex = index + 1;
        if (valueIndex >= entries.length) break;
        try
        {
          String key = entries[index];
          double value = Double.parseDouble(entries[valueIndex]);
          meta.getLikes().put(key, value);
        } catch (NumberFormatException e)
        {
        }
      }
    }
    
    // Mentions are a JSON array that Gson reads into ArrayList<MessageMention>; a parse failure
    // leaves mentions unset.
    if (!StringUtils.isEmpty(mentionsJsonStr))
    {
      try
      {
        messageHeader.setMentions(Utils.GSON.fromJson(mentionsJsonStr,
                                                      MESSAGE_MENTION_ARRAY_LIST_TYPE));
      } catch (Exception e) {
      }
    }

    return messageHeader;
  }

  /**
   * Decodes the Base64 text stored in the given column into bytes, reversing the Base64.encode
   * calls in getColumnValues(MessageHeader, int).
   */
  private static byte[] getBase64EncodedByteArray(Object[] rowValues, int columnIndex)
    throws Base64DecoderException
  {
    return Base64.decode(((String) rowValues[columnIndex]));
  }

  /**
   * Returns the id text of the row at pos, or null when pos lies outside 0 to getCount()-1.
   */
  @Nullable
  public String getMessageIdForCursorPosition(int pos)
  {
    String messageId = null;
    if (pos >= 0 && pos < this.getCount())
    {
      messageId = String.valueOf(data.get(pos)[1]);
    }
    return messageId;
  }

  /**
   * Performs a two-way merge by timestamp, inserting whichever row is smaller under
   * compareTimestamps at each step. On equal timestamps the cursor row goes first, because a
   * pending message is taken only when the cursor row compares greater. Example, ascending: cursor
   * rows at 10 and 30 plus a pending message at 20 give 10, 20, 30. insert updates a row whose
   * message id already exists rather than adding a duplicate.
   */
  private void merge(Cursor c1, Collection<MessageHeader> pendingMessages)
  {
    // On an empty cursor, moveToFirst leaves it after the last row, so only pending rows are
    // added.
    c1.moveToFirst();

    Iterator<MessageHeader> pendingMessagesIterator = pendingMessages.iterator();
    MessageHeader currentPendingMessage = null;
    while (!c1.isAfterLast() && pendingMessagesIterator.hasNext()) {
      Object[] valuesToAdd;
      // A pending message taken from the iterator is held in currentPendingMessage until it is
      // inserted, so it is not lost when a cursor row wins the comparison.
      if (currentPendingMessage == null) {
        currentPendingMessage = pendingMessagesIterator.next();
      }
      if (compareTimestamps(c1.getDouble(3), currentPendingMessage.getTimestamp()) > 0) {
        valuesToAdd = getColumnValues(currentPendingMessage, this.getColumnCount());
        currentPendingMessage = null;
      } else {
        valuesToAdd = getColumnValues(c1);
        c1.moveToNext();
      }
      insert(valuesToAdd);
    }

    while (!c1.isAfterLast()) {
      insert(getColumnValues(c1));
      c1.moveToNext();
    }

    // A held pending message that the first loop did not insert is added before the iterator's
    // remaining ones.
    if (currentPendingMessage != null){
      insert(getColumnValues(currentPendingMessage, this.getColumnCount()));
    }

    while(pendingMessagesIterator.hasNext()){
      insert(getColumnValues(pendingMessagesIterator.next(), this.getColumnCount()));
    }
  }

  /**
   * Returns true when both rows have the same sender (column 4) and first's timestamp lies within
   * MAX_GROUP_INTERVAL_SECONDS of second's group-start timestamp (column 58). The distance is
   * measured from the group's start, not from the previous row: for a group starting at 100, rows
   * at 150 and 160 join it and a row at 170 starts a new group. A second row whose column 58 is
   * null matches nothing.
   */
  private static boolean isInSameGroup(Object[] first, Object[] second)
  {
    boolean isInSameGroup = false;
    if ((StringUtils.equals((String) first[4], (String) second[4])) &&
          (second[58] != null))
    {
      double timestamp = safeDouble(first[3]);
      double secondPreviousTimestamp = safeDouble(second[58]);
      double temp = timestamp - secondPreviousTimestamp;
      isInSameGroup = Math.abs(temp) <= MAX_GROUP_INTERVAL_SECONDS;
    }
    return isInSameGroup;
  }

  /**
   * Recomputes the grouping columns of the row at index from its neighbours. Columns 57 and 58 get
   * the group start's id and timestamp, which are the row's own when it starts a group. Column 59
   * is 1 only for a group start, and column 60 is 1 when the next row does not continue the group.
   * The previous row's column 60 is refreshed too, because this row can end or extend its group.
   * Neighbours out of range count as absent, and a missing row at index does nothing.
   */
  @VisibleForTesting
  void group(int index)
  {
    Object[] firstObj = getRowValues(index - 1);
    Object[] secondObj = getRowValues(index);
    Object[] thirdObj = getRowValues(index + 1);
    if (secondObj == null) return;

    if ((firstObj != null) && isInSameGroup(secondObj, firstObj))
    {
      secondObj[57] = firstObj[57];
      secondObj[58] = firstObj[58];
      secondObj[59] = 0;
    }
    else
    {
      secondObj[57] = secondObj[1];
      secondObj[58] = secondObj[3];
      secondObj[59] = 1;
    }
    // The next row is checked against the column 58 value just written, so it is measured from
    // this row's current group start.
    if ((thirdObj != null) && isInSameGroup(thirdObj, secondObj))
    {
      secondObj[60] = 0;
    }
    else
    {
      secondObj[60] = 1;
    }
    if (firstObj != null)
    {
      if (!isInSameGroup(secondObj, firstObj))
      {
        firstObj[60] = 1;
      }
      else
      {
        firstObj[60] = 0;
      }
    }
  }

  /**
   * A row starts a group when the group-start id in its column 57 equals its own id.
   */
  private static boolean isGroupStart(Object[] rowObj)
  {
    return (rowObj != null) && StringUtils.equals((String) rowObj[1], (String) rowObj[57]);
  }

  /**
   * Reads MessageController's shared pending-insert map and holds the map's lock only while
   * copying the matching entries. Thread ids are matched ignoring case. Sorting happens after the
   * lock is released, and because Collections.sort is stable, equal timestamps keep the map's
   * iteration order.
   */
  private Collection<MessageHeader> getSortedPendingMessages(String threadId)
  {
    // Collected in a list and sorted by timestamp, so pending messages that share a timestamp are
    // all kept.
    List<MessageHeader> pendingMessages = new ArrayList<MessageHeader>();

    Map<String, MessageHeader> pendingMessagesMap = MessageController.getInstance()
      .getPendingInsertMessages();
    synchronized (pendingMessagesMap)
    {
      Collection<MessageHeader> pendingHeaders = pendingMessagesMap.values();
      for (MessageHeader pendingMessage : pendingHeaders)
      {
        if (pendingMessage.getThreadId().equalsIgnoreCase(threadId))
        {
          if (logger.D())
          {
            logger.d("Msg in pendingMessages Map: timestamp:" + pendingMessage.getTimestamp() +
                       " id:" + pendingMessage.getMessageId() +
                       " thread id:" + pendingMessage.getThreadId() +
                       " from:" + pendingMessage.getFrom());
          }
          pendingMessages.add(pendingMessage);
        }
      }
    }
    Collections.sort(pendingMessages, new TimestampComparator());
    return pendingMessages;
  }

  /**
   * Copies the cursor's current row into a new array of columnCount entries. Column 0 is always
   * set to 1 rather than read, and column 56 gets a formatted date derived from the column 3
   * timestamp. Columns 57 to 60 stay null until group fills them. Null text in columns 25, 26, 32
   * and 33 is stored as an empty string.
   */
  private Object[] getColumnValues(Cursor cur)
  {
    Object[] valuesToInsert = new Object[columnCount];

    valuesToInsert[0] = 1;
    valuesToInsert[1] = cur.getString(1);
    valuesToInsert[2] = cur.getString(2);
    valuesToInsert[3] = cur.getDouble(3);
    valuesToInsert[4] = cur.getString(4);
    valuesToInsert[5] = cur.getString(5);
    valuesToInsert[6] = cur.getString(6);
    valuesToInsert[7] = cur.getInt(7);
    valuesToInsert[8] = cur.getInt(8);
    valuesToInsert[9] = cur.getInt(9);
    valuesToInsert[10] = cur.getInt(10);
    valuesToInsert[11] = cur.getString(11);
    valuesToInsert[12] = cur.getString(12);
    valuesToInsert[13] = cur.getString(13);
    valuesToInsert[14] = cur.getDouble(14);
    valuesToInsert[15] = cur.getDouble(15);
    valuesToInsert[16] = cur.getString(16);
    valuesToInsert[17] = cur.getString(17);
    valuesToInsert[18] = cur.getString(18);
    valuesToInsert[19] = cur.getDouble(19);
    valuesToInsert[20] = cur.getString(20);
    valuesToInsert[21] = cur.getInt(21);
    valuesToInsert[22] = cur.getInt(22);
    valuesToInsert[23] = cur.getInt(23);
    valuesToInsert[24] = cur.getInt(24);
    valuesToInsert[38] = cur.getInt(38);    

    String messageId = (String) valuesToInsert[1];
    String threadId = (String) valuesToInsert[2];

    // A failure reading column 41 is reported and the sender name falls back to an empty string.
    try {
      valuesToInsert[41] = cur.getString(41);
    }
    catch(Exception e) {
      try {
        valuesToInsert[41] = "";
      }
      catch(Exception e2) {
        //do nothing
      }
      ErrorReporter.report(e);
    }

    //Optional columns. Cursor might or might not have this index based on the content.
    try {
      valuesToInsert[35] = cur.getString(35);
      valuesToInsert[36] = cur.getString(36);
    } catch (Exception ex) {
    }
    try {
      valuesToInsert[37] = cur.getString(37);
    } catch (Exception ex) {
    }
    try {
      valuesToInsert[39] = cur.getString(39);
    } catch (Exception ex) {
    }

    try {
      valuesToInsert[40] = cur.getString(40);
    } catch (Exception ex) {
    }

    String strReaders = cur.getString(25);
    String strDeliveries = cur.getString(26);
    String strMentions = cur.getString(32);
    String strLikes = cur.getString(33);
    String strNotifType = cur.getString(42);

    if (strReaders == null) {
      strReaders = "";
    }
    if (strDeliveries == null) {
      strDeliveries = "";
    }
    if (strMentions == null) {
      strMentions = "";
    }
    if (strLikes == null) {
      strLikes = "";
    }
    valuesToInsert[25] = strReaders;
    valuesToInsert[26] = strDeliveries;
    valuesToInsert[32] = strMentions;
    valuesToInsert[33] = strLikes;
    valuesToInsert[42] = strNotifType;

    valuesToInsert[27] = cur.getInt(27);

    valuesToInsert[28] = cur.getString(28);
    valuesToInsert[29] = cur.getString(29);
    valuesToInsert[46] = cur.getString(46);
    valuesToInsert[30] = cur.getString(30);
    valuesToInsert[31] = cur.getString(31);
    valuesToInsert[34] = cur.getString(34);
    valuesToInsert[56] = Utils.getFormattedDateString(cur.getDouble(3));

    valuesToInsert[43] = cur.getInt(43);
    valuesToInsert[44] = cur.getInt(44);
    valuesToInsert[45] = cur.getInt(45);

    valuesToInsert[48] = cur.getInt(48);
    valuesToInsert[49] = cur.getInt(49);
    valuesToInsert[50] = cur.getInt(50);
    valuesToInsert[47] = cur.getString(47);
    valuesToInsert[51] = cur.getString(51);
    valuesToInsert[52] = cur.getInt(52);
    valuesToInsert[53] = cur.getInt(53);
    valuesToInsert[54] = cur.getInt(54);
    valuesToInsert[55] = cur.getString(55);

    return valuesToInsert;
  }

  /**
   * Builds a row for a pending message that has no database row yet. The body fills both column 5
   * and column 6. Column 8 and columns 12, 13, 14, 18, 19 and 27 get fixed empty or zero values,
   * and binary keys are Base64-encoded so createMessageHeader can decode them back. Fixed indices
   * up to 55 are always written, while column 56 is written only when the row is long enough.
   */
  @VisibleForTesting
  static Object[] getColumnValues(MessageHeader header, int columnCount)
  {
    Object[] columnValues = new Object[columnCount];
    columnValues[0] = 1;

    columnValues[1] = header.getMessageId();
    columnValues[2] = header.getThreadId();
    columnValues[3] = header.getTimestamp();
    columnValues[4] = header.getFrom();
    columnValues[41] = header.getSenderName();
    columnValues[5] = header.getBody();
    columnValues[6] = header.getBody();
    columnValues[7] = header.isConsumed() ? 1 : 0;
    columnValues[8] = 0;
    columnValues[9] = header.getDurationMs();
    columnValues[10] = header.getDurationBytes();
    columnValues[11] = header.getRefersTo();
    columnValues[12] = "";
    columnValues[13] = "";
    columnValues[14] = 0;
    columnValues[15] = header.getPostedTime();
    columnValues[16] = header.getType().toString();
    columnValues[17] = header.getSubType();
    columnValues[18] = "";
    columnValues[19] = 0;
    columnValues[20] = header.getGeoString();
    columnValues[21] = header.isDownloaded() ? 1 : 0;
    columnValues[22] = header.getUploadStatus();

    MessageMeta meta = header.getMeta();

    columnValues[23] = meta.isRead() ? 1 : 0;
    columnValues[24] = meta.isDelivered() ? 1 : 0;
    columnValues[27] = 0;
    columnValues[28] = header.getRevoxMessageID();
    columnValues[29] = ObjectUtils.toString(header.getRevoxJSON());
    columnValues[46] = ObjectUtils.toString(header.getRepliesToJSON());
    columnValues[30] = ObjectUtils.toString(header.getContentJson());
    columnValues[31] = ObjectUtils.toString(header.getRecallJSON());
    columnValues[32] = Utils.getJSONStringFromObject(header.getMentions());
    columnValues[35] = header.getAesKey() != null ? Base64.encode(header.getAesKey()): null;
    columnValues[36] = header.getIv() != null ? Base64.encode(header.getIv()) : null;
    columnValues[37] = header.getHmacKey() != null ? Base64.encode(header.getHmacKey()) : null;
    columnValues[39] = header.getSha256Key() != null ? Base64.encode(header.getSha256Key()) : null;
    columnValues[40] = header.getThumbnailSha256Key() != null ? Base64.encode(header.getThumbnailSha256Key()) : null;
    columnValues[42] = header.getNotificationType();

    // Reader, delivery and like maps are flattened into the key,value text that
    // createMessageHeader parses back.
    columnValues[25] = buildStringRepresentation(meta.getReaders());
    columnValues[26] = buildStringRepresentation(meta.getDeliveries());
    columnValues[33] = buildStringRepresentation(meta.getLikes());

    if (56 < columnCount)
    {
      columnValues[56] = Utils.getFormattedDateString(header.getTimestamp());
    }

    columnValues[43] = header.isTranscriptionInitiated() ? 1 : 0;
    columnValues[44] = header.isTranscriptionCompleted() ? 1 : 0;
    columnValues[45] = header.isTranscriptionFailed() ? 1 : 0;

    columnValues[48] = header.isSummarizationInitiated() ? 1 : 0;
    columnValues[49] = header.isSummarizationCompleted() ? 1 : 0;
    columnValues[50] = header.isSummarizationFailed() ? 1 : 0;
    
    columnValues[47] = header.getSummarizedText();
    columnValues[51] = header.getTranslateText();
    columnValues[52] = header.isTranslationInitiated() ? 1 : 0;
    columnValues[53] = header.isTranslationCompleted() ? 1 : 0;
    columnValues[54] = header.isTranslationFailed() ? 1 : 0;
    columnValues[55] = header.getTranslationLanguage();

    return columnValues;
  }

  /**
   * Returns a new array holding the given names in order followed by the extra names, so source
   * columns keep their indices; 56 source names give 61 in total.
   */
  @VisibleForTesting
  static String[] getColumnNames(String[] columnNames)
  {
    String[] allColumn = new String[columnNames.length +
                                      MESSAGES_CURSOR_EXTRA_COLUMNS.length];
    System.arraycopy(columnNames, 0, allColumn, 0, columnNames.length);
    System.arraycopy(
      MESSAGES_CURSOR_EXTRA_COLUMNS, 0, allColumn, columnNames.length,
      MESSAGES_CURSOR_EXTRA_COLUMNS.length);
    return allColumn;
  }

  /**
   * Joins each entry as its key and then its value, all separated by commas with no trailing
   * comma, in the map's iteration order. A map with a→1.0 and b→2.5 becomes "a,1.0,b,2.5". An
   * empty map gives an empty string, and values use Double's text form, so 2 prints as "2.0".
   */
  @NonNull
  @VisibleForTesting
  static String buildStringRepresentation(Map<String, Double> readers)
  {
    StringBuilder strBuilder = new StringBuilder();
    String prefix = "";
    String keySeparator = ",";
    for (String key : readers.keySet())
    {
      strBuilder.append(prefix).append(key).append(keySeparator).append(readers.get(key));
      prefix = keySeparator;
    }
    return strBuilder.toString();
  }

  /**
   * Scales Double.compare by sortOrder so that descending order flips the sign: comparing 5 with 3
   * gives 1 ascending and -1 descending.
   */
  private int compareTimestamps(double first, double second)
  {
    return sortOrder * Double.compare(first, second);
  }

  private void addMessageIdToCursorPositionMap(String id, int position)
  {
    synchronized (messageIdToCursorPos)
    {
      messageIdToCursorPos.put(id, position);
    }
  }

  /**
   * Returns the row index last recorded for the id, or -1 when the id has no entry. The index is
   * only as current as the latest map refresh after rows shift.
   */
  public int getCursorPositionForMessageId(String messageId)
  {
    Integer cursorPos = null;
    synchronized (messageIdToCursorPos)
    {
      cursorPos = messageIdToCursorPos.get(messageId);
    }

    if (cursorPos != null)
    {
      return cursorPos;
    }

    if (logger.D())
    {
      logger.d("Mutable Cursor messageId to cursor position Map is empty");
    }
    return -1;
  }

  /**
   * Reads one column of the current row after checking the column range and the position range,
   * throwing CursorIndexOutOfBoundsException for either. Every typed getter goes through here.
   */
  @Nullable
  @VisibleForTesting
  Object get(int columnIndex)
  {
    if (columnIndex < 0 || columnIndex >= columnCount)
    {
      throw new CursorIndexOutOfBoundsException(
        "Requested column: " + columnIndex + ", # of columns: " + columnCount);
    }
    if (getPosition() < 0)
    {
      throw new CursorIndexOutOfBoundsException("Before first row.");
    }
    if (getPosition() >= data.size())
    {
      throw new CursorIndexOutOfBoundsException("After last row.");
    }

    Object[] row = data.get(getPosition());
    if (row == null) return null;

    return row[columnIndex];
  }

  /**
   * Null-safe lookup for rows that may be missing or shorter than the index; it returns null in
   * those cases, which safeDouble turns into a zero timestamp.
   */
  private Object get(Object[] row, int columnIndex)
  {
    return (row != null && columnIndex < row.length) ? row[columnIndex] : null;
  }

  /**
   * Rejects rows of the wrong length. When the message id is already mapped, the existing row is
   * updated in place; otherwise the row is appended at the end. Appending does not sort, so
   * callers must feed rows in display order.
   */
  private void insert(Object[] columnValues)
  {
    if (columnValues.length != columnCount)
    {
      throw new IllegalArgumentException(
        "columnNames.length = " + columnCount + ", columnValues.length = " +
          columnValues.length);
    }
    String messageId = (String) columnValues[1];
    int pos = getCursorPositionForMessageId(messageId);
    if (pos != -1) {
      update(pos, columnValues);
    } else {
      add(columnValues);
    }
  }

  /**
   * Sorts the given list in place by timestamp in the cursor's direction, so the list must be
   * mutable, and then merges it into the existing rows.
   */
  void insert(List<Object[]> values)
  {
    Collections.sort(values, dataTimestampComparator);
    mergeValues(values);
  }

  /**
   * Returns a new array holding the current row's values, or null when the position is off either
   * end. The array is new, but the values in it are the same objects.
   */
  Object[] copyRowValues()
  {
    Object[] copy = null;
    Object[] rowValues = getRowValues(getPosition());
    if (rowValues != null) {
      copy = new Object[rowValues.length];
      System.arraycopy(rowValues, 0, copy, 0, rowValues.length);
    }
    return copy;
  }

  private Object[] getRowValues(int pos)
  {
    if (isValidPosition(pos)) {
      return data.get(pos);
    }
    return null;
  }

  /**
   * Walks existing rows with i and new rows with j, both in display order. A new row whose id is
   * already mapped goes through updateRow. A row that sorts at or after the last existing row ends
   * the walk, and the rest are appended. Otherwise the row is inserted before the first existing
   * row that sorts after it, and the shifted rows are remapped. Example, ascending: existing 10,
   * 20, 30 plus new 15 give 10, 15, 20, 30, with 20 and 30 remapped to indices 2 and 3.
   */
  private void mergeValues(List<Object[]> newValues)
  {
    int i = 0;
    int j = 0;
    while (i < data.size() && j < newValues.size()) {
      Object[] oldValues = data.get(i);
      Object[] newCursorValues = newValues.get(j);
      String messageId = (String) get(newCursorValues, 1);
      int pos = getCursorPositionForMessageId(messageId);
      if (pos != -1)
      {
        updateRow(pos, newCursorValues);
        j++;
      }
      else if (dataTimestampComparator.compare(data.get(data.size() - 1), newCursorValues) <= 0)
      {
        // Remaining values all belong after the last existing row
        if (j > 0) updateCursorToPositionMap(i);
        i = data.size();
        break;
      }
      else
      {
        if (dataTimestampComparator.compare(oldValues, newCursorValues) > 0)
        {
          // add records only the new row's index, not those of the rows it pushed down, so the
          // following remap is required.
          add(i, newCursorValues);
          updateCursorToPositionMap(i);
          j++;
        }
        i++;
        // Refreshes the next row's mapped index as the walk reaches it.
        if (i < data.size())
        {
          Object id = get(data.get(i), 1);
          addMessageIdToCursorPositionMap((String) id, i);
        }
      }
    }
    // Once any new row has been handled, every row after i is remapped, covering shifts made
    // before the loop ended.
    if (j > 0) updateCursorToPositionMap(i);

    while (j < newValues.size()) {
      add(newValues.get(j));
      j++;
    }
  }

  /**
   * Appending needs no remapping, since no existing row shifts.
   */
  private void add(Object[] values)
  {
    add(data.size(), values);
  }

  /**
   * Null rows are ignored. After insertion, the row is grouped with its neighbours, and regroup
   * then walks forward so that rows which joined or left a group because of the new row get fresh
   * grouping columns.
   */
  private void add(int pos, Object[] values)
  {
    if (values == null) return;

    data.add(pos, values);
    addMessageIdToCursorPositionMap((String) values[1], pos);

    if (logger.D())
    {
      logger.d("Inserted message at: " + pos + " id: " + values[1] +
                 " from: " + values[4] + " time: " + values[3] + " cursor size: " + data.size());
    }

    group(pos);
    regroup(pos + 1);
  }

  /**
   * Regroups successive rows from pos until it reaches a row that starts a group, judged by that
   * row's grouping values before they are recomputed.
   */
  private void regroup(int pos)
  {
    while (pos < data.size() && !isGroupStart(getRowValues(pos)))
    {
      group(pos);
      pos++;
    }
  }

  /**
   * Removes the toa key from the incoming tags JSON in column 13 before copying, which modifies
   * the caller's array; tags that fail to parse are left as they are. The row is then overwritten
   * and regrouped.
   */
  private void update(int pos, Object[] values)
  {
    String jsonString = (String) values[13];
    try {
      if (jsonString != null) {
        if (jsonString.length() != 0) {
          JSONObject tagsObj = new JSONObject(jsonString);
          if (tagsObj.has("toa")) {
            if (logger.D()) {
              logger.d("Removing toa_deviation in cursor update");
            }
            tagsObj.remove("toa");
            values[13] = tagsObj.toString();
          }
        } 
      }
    } catch (Exception ex) {
      if (logger.D()) {
        logger.d("Setting tags json failed");
      }
    } 

    updateRowAtPosition(pos, values);
    group(pos);
  }

  /**
   * Records the current index of every row after fromPos, skipping rows without an id; it is
   * called after rows shift so that lookups by id stay correct.
   */
  private void updateCursorToPositionMap(int fromPos)
  {
    int currentPos = fromPos + 1;
    while (currentPos < data.size())
    {
      Object[] rowData = data.get(currentPos);
      String messageId = (String) get(rowData, 1);
      if (messageId != null)
      {
        addMessageIdToCursorPositionMap(messageId, currentPos);
      }
      currentPos += 1;
    }
  }

  @Override public int getCount()
  {
    return data.size();
  }

  @Override public String[] getColumnNames()
  {
    return columnNames;
  }

  @Override public int getColumnCount()
  {
    return columnCount;
  }

  /**
   * Returns the stored value's toString, so numbers come back as their decimal text.
   */
  @Override public String getString(int column)
  {
    final Object data = get(column);
    if (data == null)
    {
      return null;
    }
    return data.toString();
  }

  /**
   * Numbers are narrowed with shortValue, other values are parsed from their text and throw
   * NumberFormatException when not numeric, and null gives 0.
   */
  @Override public short getShort(int column)
  {
    final Object data = get(column);
    if (data == null)
    {
      return 0;
    }
    else if (data instanceof Number)
    {
      return ((Number) data).shortValue();
    }
    else
    {
      return Short.parseShort(data.toString());
    }
  }

  @Override public int getInt(int column)
  {
    final Object data = get(column);
    return safeInt(data);
  }

  @Override public long getLong(int column)
  {
    final Object data = get(column);
    return safeLong(data);
  }

  /**
   * Null gives 0, numbers convert with longValue (dropping any fraction), and any other value is
   * parsed as text and may throw NumberFormatException.
   */
  private static long safeLong(@Nullable Object object)
  {
    if (object == null)
    {
      return 0L;
    }
    else if (object instanceof Number)
    {
      return ((Number) object).longValue();
    }
    else
    {
      return Long.parseLong(object.toString());
    }
  }

  /**
   * Only byte arrays count as blobs; a clone is returned so that callers cannot alter the stored
   * array.
   */
  @Override public byte[] getBlob(int column)
  {
    final Object data = get(column);
    if (data != null && data instanceof byte[])
    {
      return ((byte[]) data).clone();
    }
    return null;
  }

  @Override public float getFloat(int column)
  {
    final Object data = get(column);
    if (data == null)
    {
      return 0f;
    }
    else if (data instanceof Number)
    {
      return ((Number) data).floatValue();
    }
    else
    {
      return Float.parseFloat(data.toString());
    }
  }

  @Override public double getDouble(int column)
  {
    final Object data = get(column);
    return safeDouble(data);
  }

  /**
   * All timestamp reads go through here, so a null timestamp counts as 0 when sorting and
   * grouping.
   */
  private static double safeDouble(Object object)
  {
    if (object == null)
    {
      return 0d;
    }
    else if (object instanceof Number)
    {
      return ((Number) object).doubleValue();
    }
    else
    {
      return Double.parseDouble(object.toString());
    }
  }

  /**
   * For example, Integer 1 and the text "1" both give 1, and null gives 0.
   */
  private static int safeInt(Object object)
  {
    if (object == null)
    {
      return 0;
    }
    else if (object instanceof Number)
    {
      return ((Number) object).intValue();
    }
    else
    {
      return Integer.parseInt(object.toString());
    }
  }

  @Override public boolean isNull(int column)
  {
    final Object data = get(column);
    return data == null;
  }

  /**
   * Checks a position against the current list size; it is used before reading any index that
   * comes from a caller or from the id map.
   */
  boolean isValidPosition(int pos)
  {
    return pos >= 0 && pos < data.size();
  }

  /**
   * Replaces the row at the cursor's current position and returns INSERT_ROW, UPDATE_ROW or
   * NO_OPERATION from updateRow.
   */
  int updateCurrentRow(Object[] columnValues)
  {
    return updateRow(getPosition(), columnValues);
  }

  /**
   * Chooses between an in-place overwrite and a move according to how far the timestamp changed.
   * An old timestamp of 100.0 and a new one of 100.8 differ by 0.8, which is within
   * MAX_TIMESTAMP_DIFF_SECONDS, so the row is overwritten and regrouped. A new timestamp of 102.0
   * differs by 2.0, so the row is removed and merged back at its sorted position.
   */
  private int updateRow(int pos, Object[] values)
  {
    if (!isValidPosition(pos)) {
      if (logger.D()) {
        logger.d("update failed, position: " + pos + ", size: " + data.size());
      }
      return NO_OPERATION;
    }

    Object[] oldCursorRow = getRowValues(pos);
    if (values.length != columnCount){
      throw new CursorIndexOutOfBoundsException(
        "Updated row size mismatch.");
    }

    double timeDiff = Math.abs(safeDouble(values[3]) - safeDouble(oldCursorRow[3]));
    if (timeDiff > MAX_TIMESTAMP_DIFF_SECONDS){
      insertUpdatedRow(pos, values);
      return INSERT_ROW;
    } else {
      updateRowAtPosition(pos, values);
      group(pos);
      return UPDATE_ROW;
    }
  }

  /**
   * Removes the row, regroups the row that slid into its index, drops the id from the map and
   * remaps all later rows to their shifted indices. As a result, mergeValues sees the id as new
   * and inserts the row by timestamp instead of updating it.
   */
  private void insertUpdatedRow(int currentPos, Object[] updateValues){
    data.remove(currentPos);
    group(currentPos);
    String messageId = (String) updateValues[1];
    messageIdToCursorPos.remove(messageId);
    updateCursorToPositionMap(currentPos - 1);
    mergeValues(Collections.singletonList(updateValues));
  }


  /**
   * Copies the new values over the existing row array in place, then restores old values where the
   * new row lacks them. Columns 7, 9, 21, 22, 23 and 24 keep their old value when the new one is
   * 0, so read stays 1 once set. Readers, deliveries and notification type keep their old text
   * when the new text is empty. Mentions keep theirs when the new text has at most two characters,
   * such as "[]".
   */
  private void updateRowAtPosition(int pos, Object[] values)
  {
    if (values.length != columnCount){
      throw new CursorIndexOutOfBoundsException(
        "Updated row size mismatch.");
    }
    Object[] oldCursorRow = data.get(pos);

    int downloaded = safeInt(oldCursorRow[21]);
    int uploadStatus = safeInt(oldCursorRow[22]);
    int consumed = safeInt(oldCursorRow[7]);
    int duration = safeInt(oldCursorRow[9]);
    int read = safeInt(oldCursorRow[23]);
    int delivered = safeInt(oldCursorRow[24]);

    String oldReaders = (String) oldCursorRow[25];
    String oldDelivered = (String) oldCursorRow[26];
    String oldMentions = (String) oldCursorRow[32];
    String oldNotificationType = (String) oldCursorRow[42];

    System.arraycopy(values, 0, oldCursorRow, 0, columnCount);

    if(safeInt(values[21]) == 0) oldCursorRow[21] = downloaded;
    if(safeInt(values[22]) == 0) oldCursorRow[22] = uploadStatus;
    if(safeInt(values[7]) == 0) oldCursorRow[7] = consumed;
    if(safeInt(values[9]) == 0) oldCursorRow[9] = duration;
    if(safeInt(values[23]) == 0) oldCursorRow[23] = read;
    if(safeInt(values[24]) == 0) oldCursorRow[24] = delivered;

    String readers = (String) values[25];
    String delieveries = (String) values[26];
    String mentions = (String) values[32];
    String notificationType = (String) values[42];
    
    if (StringUtils.isEmpty(notificationType)) {
      oldCursorRow[42] = oldNotificationType;
    } else {
      oldCursorRow[42] = notificationType;      
    }

    if (StringUtils.isEmpty(readers))
    {
      oldCursorRow[25] = oldReaders;
    }
    if (StringUtils.isEmpty(delieveries))
    {
      oldCursorRow[26] = oldDelivered;
    }
    if(StringUtils.isEmpty(mentions) || mentions.length() <= 2){
      oldCursorRow[32] = oldMentions;
    }
  }

  /**
   * The clone gets its own list holding the same row arrays, so later adds or removals here do not
   * reach it, but in-place overwrites by updateRowAtPosition do. Its id map starts empty, so its
   * id lookups return -1.
   */
  public Cursor createClone()
  {
    return new MutableMatrixCloneCursor(this);
  }

  private static class MutableMatrixCloneCursor extends MutableMatrixCursor
  {
    public MutableMatrixCloneCursor(MutableMatrixCursor mutableMatrixCursor)
    {
      super(mutableMatrixCursor.columnNames, new ArrayList<>(mutableMatrixCursor.data));
    }
  }

  /**
   * Called only by the clone: it takes the names and the list as given, with no merging, grouping
   * or id mapping.
   */
  private MutableMatrixCursor(String[] columnNames, List<Object[]> data)
  {
    this.columnNames = columnNames;
    this.columnCount = columnNames.length;
    this.data = data;
  }
  
  /**
   * Orders pending headers by timestamp in the cursor's chosen direction.
   */
  private final class TimestampComparator implements Comparator<MessageHeader>
  {
    @Override
    public int compare(MessageHeader first, MessageHeader second)
    {
      return compareTimestamps(first.getTimestamp(), second.getTimestamp());
    }
  }

  /**
   * Orders rows by their column 3 timestamp in the cursor's direction, with a null row or null
   * timestamp counting as 0. It is an instance field because it depends on sortOrder.
   */
  private Comparator<Object[]> dataTimestampComparator = new Comparator<Object[]>()
  {
    @Override
    public int compare(Object[] o1, Object[] o2)
    {
      double t1 = safeDouble(get(o1, 3));
      double t2 = safeDouble(get(o2, 3));
      return compareTimestamps(t1, t2);
    }
  };
}
