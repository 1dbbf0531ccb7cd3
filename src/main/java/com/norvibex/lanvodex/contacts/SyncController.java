/*
 * Tracks one sync round by listening for "syncing status" messages and recording which of the
 * contacts, teams, profiles and timeline phases have reported. SYNC_TIMELINE_STARTED clears all
 * phase flags, and each later phase message calls requestLocalContactSync, which ends the round in
 * doneSyncing once all three phase flags are set. doneSyncing uploads the address book, refreshes
 * conversations and posts SYNC_COMPLETE on the same channel, which this observer also receives.
 * roundCompleted blocks repeated completion until the next round starts.
 */
package com.norvibex.lanvodex.contacts;

import com.norvibex.lanvodex.Analytics.LanvodexMetrics;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.System.LanvodexExecutorService;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;

import java.util.EnumSet;
import java.util.HashSet;

import org.apache.commons.lang3.ObjectUtils;

public class SyncController implements NativeMessageObserver
{
  public static RVLog logger = new RVLog("SyncController");
  /**
   * Created lazily by getInstance. The constructor registers for "syncing status" and
   * "connectivity" messages, but handleMessage acts only on the first.
   */
  private static volatile SyncController instance = null;

  private final PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();

  HashSet<String> mContactList = new HashSet<>();
  private LanvodexExecutorService internalService = LanvodexApplication.getInstance().getInternalService();

  /**
   * True from SYNC_TIMELINE_STARTED until doneSyncing; read through isSyncing.
   */
  private volatile boolean syncing;
  
  /**
   * Each phase flag stays null until its COMPLETE or UNCHANGED message arrives in the current
   * round.
   */
  private volatile SyncFlags contactsReadyFlag;
  private volatile SyncFlags teamsReadyFlag;
  private volatile SyncFlags profilesReadyFlag;
  private volatile SyncFlags timelineComplete;
  private volatile long syncStartTime;
  private volatile boolean needLocalContactSync;
  private volatile boolean timeline_started_flag = false;
  /**
   * Set by doneSyncing and cleared by SYNC_TIMELINE_STARTED; while it is set,
   * requestLocalContactSync does nothing.
   */
  private volatile boolean roundCompleted = false;

  /**
   * The range follows declaration order and covers CONTACTS_COMPLETE, TEAMS_COMPLETE and
   * PROFILES_COMPLETE, so only those flags count as changes and the UNCHANGED flags do not.
   */
  private EnumSet<SyncFlags> changedFlags = EnumSet.range(SyncFlags.SYNC_CONTACTS_COMPLETE, SyncFlags.SYNC_PROFILES_COMPLETE);

  private SyncController() {

    MessageBroker.registerObserverForNativeMessage(this, "syncing status", true);

    MessageBroker.registerObserverForNativeMessage(this, "connectivity", true);
  }

  public static SyncController getInstance() {
    if (instance == null) {
      instance = new SyncController();
    }
    return instance;
  }

  /**
   * Posts SYNC_TIMELINE_STARTED once per round; the guard resets when the timeline completes
   * or the sync ends unchanged.
   */
  public void setTimeStartedFlag() {
    if (timeline_started_flag != true) {
      timeline_started_flag = true;
      MessageBroker.postMessage("syncing status", SyncFlags.SYNC_TIMELINE_STARTED, false);
    }
  }

  public void clearTimeLineStartedFlag() {
    timeline_started_flag = false;
  }

  public enum SyncFlags {

    SYNC_COMPLETE,
    SYNC_TIMELINE_STARTED,
    SYNC_CONTACTS_STARTED,
    SYNC_TEAMS_STARTED,
    SYNC_PROFILES_STARTED,
    SYNC_CONTACTS_COMPLETE,
    SYNC_TEAMS_COMPLETE,
    SYNC_PROFILES_COMPLETE,
    SYNC_CONTACTS_UNCHANGED,
    SYNC_TEAMS_UNCHANGED,
    SYNC_PROFILES_UNCHANGED,
    SYNC_ALL_UNCHANGED,
    SYNC_TIMELINE_COMPLETE,
    SYNC_CONTACT_PROFILES_COMPLETE,
    SYNC_ON_JOINED_NETWORK
  }

  /**
   * Any message other than "syncing status" is ignored; its payload must be a SyncFlags, or the
   * cast throws.
   */
  @Override
  public void handleMessage(String message, Object payload) {
    logger.info("HANDLE MESSAGE: " + message + " message:" + payload);

    if (message.equals("syncing status")) {
      SyncFlags flags = (SyncFlags) payload;

      // Once a change flag has been seen, this latch stays true; only toString reports it.
      if (!needLocalContactSync)
        needLocalContactSync = changedFlags.contains(flags);

      switch (flags) {
        case SYNC_TIMELINE_STARTED:
          syncing = true;
          logger.info("Begun syncing.... flag = " + flags + " " + toString());
          timelineComplete = null;
          profilesReadyFlag = null;
          teamsReadyFlag = null;
          contactsReadyFlag = null;
          roundCompleted = false;
          syncStartTime = System.currentTimeMillis();
          requestLocalContactSync();
          break;

        case SYNC_TIMELINE_COMPLETE:
          timelineComplete = SyncFlags.SYNC_TIMELINE_COMPLETE;
          logger.info("Timeline syncing complete..flag = " + flags + " " + toString());
          // Elapsed time since the round began, capped at 120000 ms; for example, 150000 ms
          // elapsed is recorded as 120000.
          long t = System.currentTimeMillis() - syncStartTime;
          Object value = Math.min(t, 60l * 2 * 1000); // capped at two minutes
          LanvodexMetrics.addMetrics(new LanvodexMetrics.LanvodexMetricObject(LanvodexMetrics.LANVODEX_METRIC_TYPE.TYPE_HISTOGRAM, "time_taken_to_sync", value));
          syncStartTime = 0;
          clearTimeLineStartedFlag();
          requestLocalContactSync();
          break;

        case SYNC_CONTACTS_COMPLETE:
        case SYNC_CONTACTS_UNCHANGED:
          contactsReadyFlag = flags;
          logger.info("Contacts syncing complete..");
          requestLocalContactSync();
          break;

        case SYNC_PROFILES_COMPLETE:
        case SYNC_PROFILES_UNCHANGED:
          profilesReadyFlag = flags;
          logger.info("Profiles syncing complete..flag = " + flags + " " + toString());
          requestLocalContactSync();
          break;

        case SYNC_TEAMS_COMPLETE:
        case SYNC_TEAMS_UNCHANGED:
          teamsReadyFlag = flags;
          logger.info("Teams syncing complete..flag = " + flags + " " + toString());
          requestLocalContactSync();
          break;

        case SYNC_ALL_UNCHANGED:
          // ALL_UNCHANGED finishes at once without waiting for the phase flags, and ends the
          // round, so the next timeline posts SYNC_TIMELINE_STARTED again.
          timelineComplete = SyncFlags.SYNC_COMPLETE;
          clearTimeLineStartedFlag();
          doneSyncing();
          break;

        case SYNC_COMPLETE:
          timelineComplete = SyncFlags.SYNC_COMPLETE;
          break;

        // The STARTED flags and the remaining values only re-check readiness.
        default:
          requestLocalContactSync();
          break;
      }

    }
  }
  
  private void doneSyncing()
  {
    roundCompleted = true;
    logger.info("SYNC COMPLETE! Attempting to upload address book..");
    logger.info("Attempting to upload address book..");
    Utils.uploadContacts();
    MessageController.getInstance().updateConversationObjects();

    syncing = false;
    MessageBroker.postMessage("syncing status", SyncFlags.SYNC_COMPLETE, true);
  }

  /**
   * Once the timeline is complete, any missing phase flag defaults to its COMPLETE value, so the
   * round can end even if that phase never reported. Example: a completed timeline with only
   * SYNC_CONTACTS_UNCHANGED seen fills teams and profiles with COMPLETE, all three are then
   * non-null, and doneSyncing runs. Before the timeline completes, all three phases must have
   * reported.
   */
  private void requestLocalContactSync(){

    if (roundCompleted) {
      return;
    }

    if(timelineComplete == SyncFlags.SYNC_TIMELINE_COMPLETE){
      contactsReadyFlag = ObjectUtils.defaultIfNull(contactsReadyFlag, SyncFlags.SYNC_CONTACTS_COMPLETE);
      teamsReadyFlag = ObjectUtils.defaultIfNull(teamsReadyFlag, SyncFlags.SYNC_TEAMS_COMPLETE);
      profilesReadyFlag = ObjectUtils.defaultIfNull(profilesReadyFlag, SyncFlags.SYNC_PROFILES_COMPLETE);
    }

    if(ObjectUtils.allNotNull(contactsReadyFlag, profilesReadyFlag, teamsReadyFlag)){
      logger.info("SARS SYNC> ready to sync contactList="+contactsReadyFlag+" teams="+teamsReadyFlag+" profiles="+profilesReadyFlag);
      doneSyncing();
    } else {
      logger.info("SARS SYNC> Not ready to sync yet contactList="+contactsReadyFlag+" teams="+teamsReadyFlag+" profiles="+profilesReadyFlag);
    }
  }

  @Override
  public String toString() {
    return "SyncController [mContactListSize=" + (mContactList == null ? "null" : mContactList.size())
        + ", contactsReadyFlag=" + contactsReadyFlag + ", teamsReadyFlag=" + teamsReadyFlag
        + ", profilesReadyFlag=" + profilesReadyFlag + ", timelineComplete=" + timelineComplete
        + ", needLocalContactSync=" + needLocalContactSync + "]";
  }

  public boolean isSyncing() {
    return syncing;
  }

  /**
   * True after the timeline completes and after SYNC_COMPLETE; false again once a new round
   * starts.
   */
  public boolean isTimelineComplete() {
    return timelineComplete == SyncFlags.SYNC_TIMELINE_COMPLETE || timelineComplete == SyncFlags.SYNC_COMPLETE;
  }
}
