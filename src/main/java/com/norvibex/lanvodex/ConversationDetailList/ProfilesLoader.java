package com.norvibex.lanvodex.ConversationDetailList;

import android.content.Context;
import android.content.Loader;

import androidx.annotation.NonNull;

import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * The loader for fetching the current profiles for each of the given Lanvodex ids.
 */
@SuppressWarnings("WeakerAccess")
class ProfilesLoader extends Loader<Collection<Profile>> implements LoaderInterface {
  private static final RVLog logger = new RVLog("ManageMembersProfilesLoader");

  @NonNull
  private List<String> lanvodexIds = new ArrayList<>();

  @NonNull
  private Set<Profile> results = new HashSet<>();

  private int currentRequestId;

  public ProfilesLoader(@NonNull Context context) {
    super(context);
  }

  /**
   * Called when the loader is started; loads the profile data.
   */
  @Override
  protected void onStartLoading() {
    super.onStartLoading();
    loadProfileData();
  }

  /**
   * Every requested id appears in the result. An id without a stored profile gets a placeholder
   * whose name is the id itself. Nothing is fetched from the network here.
   */
  private void loadProfileData() {
    // Starting from a fresh set keeps profiles from an earlier id list out of this result.
    clearFetchedData();

    if (CollectionUtils.isEmpty(lanvodexIds)) {
      return;
    }

    List<String> lanvodexIdsToFetch = new ArrayList<>();
    ProfilesController profileTable = ProfilesController.getInstance();
    for (String lanvodexId : lanvodexIds) {
      Profile profile = profileTable.getProfileForUserId(lanvodexId, false);
      if (profile != null) {
        results.add(profile);
      } else {
        profile = new Profile();
        profile.setUserId(lanvodexId);
        profile.setName(lanvodexId); //set name in case not able to add
        results.add(profile);
      }
    }
    safeCallDeliverResult(results);
  }


  /**
   * deliverResult is posted to the main handler rather than called on the current thread. An
   * abandoned loader delivers nothing.
   */
  private void safeCallDeliverResult(@NonNull final Set<Profile> results) {
    if (isAbandoned()) {
      return;
    }
    Utils.getMainHandler().post(new Runnable() {
      @Override
      public void run() {
        deliverResult(results);
      }
    });
  }


  /**
   * Called when the loader is stopped; resets the loader, clearing the ids and results.
   */
  @Override
  protected void onStopLoading() {
    // Stopping also forgets the ids, so setLanvodexIds must be called again before the next start
    // loads anything.
    super.onStopLoading();
    onReset();
  }

  /**
   * Called when a load is forced; reloads the profile data.
   */
  @Override
  protected void onForceLoad() {
    super.onForceLoad();
    loadProfileData();
  }

  /**
   * Called on the main thread when this loader and all its associated fetched data
   * should be reset to its initial state (that is, to forget all data and go back to initial
   * conditions).
   */
  @Override
  protected void onReset() {
    super.onReset();
    lanvodexIds = new ArrayList<>(); // Clear the loaded ids list specifically.
    clearFetchedData();
  }

  private void clearFetchedData() {
    results = new HashSet<>();
  }

  /**
   * Sets the set of Lanvodex member ids that should be loaded by this loader.
   *
   * @param lanvodexIds The unique Lanvodex ids of the members to load.
   */
  public void setLanvodexIds(@NonNull List<String> lanvodexIds) {
    // The given list is kept by reference, not copied.
    this.lanvodexIds = lanvodexIds;
  }

  @Override
  public int getCurrentRequestID() {
    return currentRequestId;
  }

  @Override
  public void deliverLoadedProfiles(Collection<Profile> deliveredProfiles) {
    // Fetched profiles are merged into the current set, and the whole set is delivered again.
    results.addAll(deliveredProfiles);
    safeCallDeliverResult(results);
    return;
  }
}
