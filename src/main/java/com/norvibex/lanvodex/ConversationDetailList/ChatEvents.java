/*
 * Holds the integer ids for chat events and states that drive the conversation screen's state
 * machine, plus helpers that turn those ids into names for logs. stateToEventMap translates
 * textual playback states into the matching play-update event. ChatEvent carries one event id
 * together with an untyped payload.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import java.util.HashMap;

/**
 * Class called ChatEvents to help identify/define each possible event that may occur while seeking to chain the
 * various lower level click and touch events
 */
public class ChatEvents {

  // Define the possible application-level events that may be triggered in the FSM
  // INTEGER ID, String Name
  public static final int EV_PLAY_SPEED_PRESSED = 1;
  /**
   * Event ids are not contiguous and are matched by plain equality in toEventString, so each value
   * must stay unique among the EV_ constants.
   */
  public static final int EV_PREV_MESSAGE_PRESSED = 2;
  public static final int EV_NEXT_MESSAGE_PRESSED = 4;
  public static final int EV_PAUSE_BUTTON = 5;

  public static final int EV_RECORD_PRESSED_DOWN = 47;
  public static final int EV_RECORD_PRESSED_UP = 48;

  /**
   * These play-update events are the values that stateToEventMap returns for playback state
   * strings.
   */
  public static final int EV_PLAY_UPDATE_LOADING = 7;
  public static final int EV_PLAY_UPDATE_PLAYING = 6;
  public static final int EV_PLAY_UPDATE_PAUSED = 8;
  public static final int EV_PLAY_UPDATE_STOPPED = 9;
  public static final int EV_PLAY_UPDATE_FINISHED = 10;

  public static final int EV_RECORD_UPDATE_RECORDING = 20;
  public static final int EV_RECORD_UPDATE_ERROR = 21;
  public static final int EV_RECORD_UPDATE_FINISHED = 22;
  public static final int EV_RECORD_UPDATE_TIMEOUT = 23;

  public static final int EV_MESSAGE_SELECTED = 24;
  public static final int EV_RECORD_NO_PERM = 25;

  public static final int EV_EXIT_CONVERSATION = 27;
  public static final int EV_FREE_TO_EXIT_CONVERSATION = 28;

  public static final int EV_INCOMING_PHONE_CALL = 42;
  public static final int EV_CALL_ENDED = 43;
  public static final int EV_INCOMING_CALL = 46;

  public static final int EV_STATE_MACHINE_TIMEOUT = 41;
  public static final int EV_TIMED_OUT_FOR_RECORDING_START = 40;

  public static final int EV_LOST_FOCUS = 34;
  public static final int EV_LOST_FOCUS_TRANSIENT = 36;
  public static final int EV_REGAINED_FOCUS = 35;
  public static final int EV_DOWNLOAD_PROGRESS = 17;

  public static final int EV_EXIT_CONVERSATION_FORCEFULLY = 26;
  public static final int EV_RECORD_HW_BUSY = 19;
  public static final int EV_DOWNLOAD_QUEUED = 16;

  /**
   * Filled by the static block when the class loads. Keys are case-sensitive lowercase strings;
   * for example "paused" maps to EV_PLAY_UPDATE_PAUSED, 8, and any unlisted string gets null from
   * HashMap.get.
   */
  public static HashMap<String, Integer> stateToEventMap = new HashMap<String, Integer>();

  static {
    stateToEventMap.put("playing", EV_PLAY_UPDATE_PLAYING);
    stateToEventMap.put("loading", EV_PLAY_UPDATE_LOADING);
    stateToEventMap.put("paused", EV_PLAY_UPDATE_PAUSED);
    stateToEventMap.put("stopped", EV_PLAY_UPDATE_STOPPED);
    stateToEventMap.put("finished", EV_PLAY_UPDATE_FINISHED);
  }

  /**
   * State ids use a number space separate from event ids, so IDLE and EV_PLAY_SPEED_PRESSED both
   * being 1 is not a clash.
   */
  public static final int IDLE = 1;
  public static final int RECORDING = 2;
  public static final int PLAYING = 3;
  public static final int NESTED_STATE = 5;
  /**
   * Fallback names returned by the two converters when an id has no match.
   */
  static final String UNKNWON_STATE = "UNKNWON_STATE";
  static final String NULL_EVENT = "NULL EVENT";

  /**
   * Maps a state id to its name: -1 gives "NULL STATE", 1, 2, 3 and 5 give their constant names,
   * and any other value, for example 4, gives UNKNWON_STATE.
   */
  public static String toStateString(int state) {
    String stringState = state == -1 ? "NULL STATE" : UNKNWON_STATE;
    if (state == IDLE) stringState = "IDLE";
    if (state == RECORDING) stringState = "RECORDING";
    if (state == PLAYING) stringState = "PLAYING";
    if (state == NESTED_STATE) stringState = "NESTED_STATE";
    return stringState;
  }

  /**
   * Starts from "NULL EVENT" for -1 or "Unknown Event" otherwise, then overwrites it when a listed
   * constant matches; for example 9 yields "EV_PLAY_UPDATE_STOPPED", while an id with no branch
   * keeps the default.
   */
  public static String toEventString(int event) {
    String stringEvent = event == -1 ? NULL_EVENT : "Unknown Event";
    if (event == EV_RECORD_PRESSED_DOWN) stringEvent = "EV_RECORD_PRESSED_DOWN";
    if (event == EV_RECORD_PRESSED_UP) stringEvent = "EV_RECORD_PRESSED_UP";
    if (event == EV_RECORD_UPDATE_RECORDING) stringEvent = "EV_RECORD_UPDATE_RECORDING";
    if (event == EV_RECORD_UPDATE_ERROR) stringEvent = "EV_RECORD_UPDATE_ERROR";
    if (event == EV_RECORD_UPDATE_FINISHED) stringEvent = "EV_RECORD_UPDATE_FINISHED";
    if (event == EV_RECORD_UPDATE_TIMEOUT) stringEvent = "EV_RECORD_UPDATE_TIMEOUT";
    if (event == EV_PAUSE_BUTTON) stringEvent = "EV_PAUSE_BUTTON";
    if (event == EV_PLAY_UPDATE_LOADING) stringEvent = "EV_PLAY_UPDATE_LOADING";
    if (event == EV_PLAY_UPDATE_PLAYING) stringEvent = "EV_PLAY_UPDATE_PLAYING";
    if (event == EV_PLAY_UPDATE_PAUSED) stringEvent = "EV_PLAY_UPDATE_PAUSED";
    if (event == EV_PLAY_UPDATE_STOPPED) stringEvent = "EV_PLAY_UPDATE_STOPPED";
    if (event == EV_PLAY_UPDATE_FINISHED) stringEvent = "EV_PLAY_UPDATE_FINISHED";
    if (event == EV_MESSAGE_SELECTED) stringEvent = "EV_MESSAGE_SELECTED";
    if (event == EV_EXIT_CONVERSATION) stringEvent = "EV_EXIT_CONVERSATION";
    if (event == EV_FREE_TO_EXIT_CONVERSATION) stringEvent = "EV_FREE_TO_EXIT_CONVERSATION";
    if (event == EV_DOWNLOAD_PROGRESS) stringEvent = "EV_DOWNLOAD_PROGRESS";
    if (event == EV_LOST_FOCUS) stringEvent = "EV_LOST_FOCUS";
    if (event == EV_REGAINED_FOCUS) stringEvent = "EV_REGAINED_FOCUS";
    if (event == EV_EXIT_CONVERSATION_FORCEFULLY) stringEvent = "EV_EXIT_CONVERSATION_FORCEFULLY";
    if (event == EV_TIMED_OUT_FOR_RECORDING_START) stringEvent = "EV_TIMED_OUT_FOR_RECORDING_START";
    if (event == EV_STATE_MACHINE_TIMEOUT) stringEvent = "EV_STATE_MACHINE_TIMEOUT";
    if (event == EV_INCOMING_PHONE_CALL) stringEvent = "EV_INCOMING_PHONE_CALL";
    if (event == EV_CALL_ENDED) stringEvent = "EV_CALL_ENDED";
    if (event == EV_INCOMING_CALL) stringEvent = "EV_INCOMING_CALL";
    if (event == EV_RECORD_HW_BUSY) stringEvent = "EV_RECORD_HW_BUSY";
    return stringEvent;
  }

  /**
   * Pairs an event id with an optional payload of any type; both fields are public and mutable.
   */
  public static class ChatEvent {
    public ChatEvent(int ev, Object data) {
      this.ev = ev;
      this.data = data;
    }

    public int ev;
    public Object data;
  }

}
