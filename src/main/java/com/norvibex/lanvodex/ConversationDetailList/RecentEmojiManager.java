package com.norvibex.lanvodex.ConversationDetailList;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Process-wide list of recently used emojis, newest first, capped at MAX_RECENT_EMOJIS and
 * persisted as one comma-joined string.
 */
public class RecentEmojiManager {
  private static final String PREFS_NAME = "recent_emojis";
  private static final int MAX_RECENT_EMOJIS = 20;
  private static final String KEY_RECENT_EMOJIS = "recent_emojis_list";

  private static final RVLog logger = new RVLog(RecentEmojiManager.class.getSimpleName());
  private static RecentEmojiManager instance;
  private SharedPreferences preferences;
  private List<String> recentEmojis;

  // Default most common emojis to show when no recent ones exist
  private static final List<String> DEFAULT_RECENT_EMOJIS = Arrays.asList(
      "\ud83d\ude00",  // Grinning face
      "\ud83d\ude02",  // Laughing tears
      "\u2764\ufe0f",  // Red heart
      "\ud83d\udc4d",  // Thumbs up
      "\ud83d\udc4e",  // Thumbs down
      "\ud83d\ude0d",  // Heart eyes
      "\ud83d\ude0a",  // Smiling face
      "\ud83d\ude22",  // Crying face
      "\ud83d\ude2e",  // Open mouth
      "\ud83d\ude21",  // Pouting face
      "\ud83c\udf89",  // Party popper
      "\ud83d\udd25",  // Fire
      "\ud83d\udcaf",  // Hundred points
      "\u2728",  // Sparkles
      "\ud83c\udf88",  // Balloon
      "\ud83c\udf81",  // Gift
      "\ud83c\udf82",  // Cake
      "\ud83c\udf55",  // Pizza
      "\ud83c\udf54",  // Hamburger
      "\u2615"   // Hot beverage
  );

  /**
   * The list starts empty and is filled by a background thread, so getRecentEmojis returns the
   * defaults until that load finishes.
   */
  private RecentEmojiManager(Context context) {
    this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // Initialize with empty list, load emojis asynchronously
    this.recentEmojis = new ArrayList<>();
    loadRecentEmojisAsync();
  }

  /**
   * Returns null for a null context. Only the application context is kept, so the singleton never
   * holds an activity.
   */
  public static synchronized RecentEmojiManager getInstance(Context context) {
    if (context == null) {
      return null;
    }

    if (instance == null) {
      instance = new RecentEmojiManager(context.getApplicationContext());
    }

    return instance;
  }

  /**
   * Adds an emoji to the recent emojis list and saves to preferences
   * @param emoji The emoji to add
   */
  public synchronized void addRecentEmoji(String emoji) {
    if (TextUtils.isEmpty(emoji)) {
      return;
    }

    // Remove emoji if it already exists (will be added to front)
    if (recentEmojis == null) {
      recentEmojis = new ArrayList<>();
    }
    // Removing first keeps each emoji in the list once. Example: re-adding the third entry moves
    // it to index 0 without growing the list.
    recentEmojis.remove(emoji);

    // Add to front of list
    recentEmojis.add(0, emoji);

    // Keep only the most recent MAX_RECENT_EMOJIS
    if (recentEmojis.size() > MAX_RECENT_EMOJIS) {
      // Example: a 21st distinct emoji drops the oldest one, at index 20.
      recentEmojis = recentEmojis.subList(0, MAX_RECENT_EMOJIS);
    }

    saveRecentEmojis();
  }

  /**
   * Gets the list of recent emojis
   * @return List of recent emojis, or default emojis if no recent ones exist
   */
  public synchronized List<String> getRecentEmojis() {
    // An empty list, including after clearRecentEmojis, shows the defaults rather than nothing.
    if (recentEmojis == null || recentEmojis.isEmpty()) {
      return new ArrayList<>(DEFAULT_RECENT_EMOJIS);
    }

    // Callers get a copy, so changes to the returned list never reach the stored one.
    return new ArrayList<>(recentEmojis);
  }

  /**
   * Clears all recent emojis
   */
  public synchronized void clearRecentEmojis() {
    if (recentEmojis != null) {
      recentEmojis.clear();
    } else {
      recentEmojis = new ArrayList<>();
    }
    saveRecentEmojis();
  }

  /**
   * Loads recent emojis from preferences on a background thread
   */
  private void loadRecentEmojisAsync() {
    new Thread(() -> {
      try {
        String recentEmojisString = preferences.getString(KEY_RECENT_EMOJIS, "");

        if (TextUtils.isEmpty(recentEmojisString)) {
          return;
        }

        // Splits the comma-joined string that saveRecentEmojis writes.
        String[] emojiArray = recentEmojisString.split(",");
        mergeLoadedEmojis(Arrays.asList(emojiArray));
      } catch (Exception e) {
        // Keep the in-memory list as it is.
      }
    }).start();
  }

  /**
   * Appends stored emojis after any added before the load finished, keeping each once.
   */
  private synchronized void mergeLoadedEmojis(List<String> loaded) {
    boolean changedBeforeLoad = !recentEmojis.isEmpty();
    for (String emoji : loaded) {
      if (recentEmojis.size() >= MAX_RECENT_EMOJIS) {
        break;
      }
      if (!recentEmojis.contains(emoji)) {
        recentEmojis.add(emoji);
      }
    }
    if (changedBeforeLoad) {
      saveRecentEmojis();
    }
  }

  /**
   * Loads recent emojis from preferences
   */
  private void loadRecentEmojis() {
    String recentEmojisString = preferences.getString(KEY_RECENT_EMOJIS, "");

    if (TextUtils.isEmpty(recentEmojisString)) {
      recentEmojis = new ArrayList<>();
      return;
    }

    String[] emojiArray = recentEmojisString.split(",");
    recentEmojis = new ArrayList<>(Arrays.asList(emojiArray));
  }

  /**
   * Saves recent emojis to preferences asynchronously
   */
  private void saveRecentEmojis() {
    if (recentEmojis == null || preferences == null) {
      return;
    }

    // Written from a background job with apply, so the caller does not wait on disk. Errors are
    // swallowed and leave the stored value as it was.
    final List<String> snapshot = new ArrayList<>(recentEmojis);
    LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
      @Override
      public void run() {
        try {
          StringBuilder builder = new StringBuilder();
          for (int i = 0; i < snapshot.size(); i++) {
            if (i > 0) {
              builder.append(",");
            }
            builder.append(snapshot.get(i));
          }

          preferences.edit()
                  .putString(KEY_RECENT_EMOJIS, builder.toString())
                  .apply();
        } catch (Exception e) {
          // Silently handle errors to prevent crashes
        }
      }
    });
  }
}
