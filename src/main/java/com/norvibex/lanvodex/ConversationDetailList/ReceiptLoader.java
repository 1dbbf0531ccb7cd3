/*
 * Base for background loaders that build per-user receipt lists from profiles. Starting forces a
 * load and watches the profile content URI, so profile changes re-run the load; stopping stops
 * watching. Each loadInBackground raises currentRequestId, and subclasses call it first.
 * getProfileList returns the profiles already stored locally and requests the missing ones with
 * that id. When fetched profiles arrive through deliverLoadedProfiles the loader forces another
 * load, which picks them up from the local table.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public abstract class ReceiptLoader<T> extends AsyncTaskLoader<List<T>> implements LoaderInterface{
  /**
   * On a change to the registered URI this observer calls the loader's onContentChanged, which
   * forces a new load while the loader is started.
   */
  private final Loader<List<T>>.ForceLoadContentObserver observer =
          new Loader.ForceLoadContentObserver();
  /**
   * Raised on the loader's background thread and read when a profile fetch is started, so it is
   * volatile.
   */
  protected volatile int currentRequestId = 0;

  public ReceiptLoader(Context context) {
    super(context);
  }

  @Override
  protected void onStartLoading() {
    super.onStartLoading();
    forceLoad();

    getContext()
            .getContentResolver()
            .registerContentObserver(
                    MessageContentProvider.CONTENT_PROFILE_URI,
                    false,
                    observer);
  }

  @Override
  protected void onStopLoading() {
    super.onStopLoading();

    getContext()
            .getContentResolver()
            .unregisterContentObserver(observer);
  }

  @Override
  public List<T> loadInBackground() {
    currentRequestId++;
    return null;
  }

  /**
   * Users without a local profile are left out of the returned collection; they are fetched and
   * appear after the reload that delivery triggers.
   */
  protected Collection<Profile> getProfileList(Collection<String> lanvodexIds) {
    Collection<Profile> profiles = new HashSet<>(lanvodexIds.size());

    ProfilesController profileTable = ProfilesController.getInstance();
    Collection<String> missingUsers = new HashSet<>(10);

    for (String id : lanvodexIds) {
      Profile profile = profileTable.getProfileForUserId(id, false);
      if (profile == null) {
        missingUsers.add(id);
      } else {
        profiles.add(profile);
      }
    }

    fetchProfiles(missingUsers);
    return profiles;
  }

  @Override
  public int getCurrentRequestID() {
    return currentRequestId;
  }

  @Override
  public void deliverLoadedProfiles(Collection<Profile> deliveredProfiles) {
    // The delivered profiles are ignored; the reload reads them from ProfilesController.
    forceLoad();
    return;
  }

  protected void fetchProfiles(@NonNull final Collection<String> lanvodexIds) {
    ProfilesController profileController = ProfilesController.getInstance();
    profileController.fetchPublicProfile(
            lanvodexIds.toArray(new String[lanvodexIds.size()]),
            new FetchMultipleProfilesRunnable(getCurrentRequestID(), lanvodexIds.size(), this));
  }
}
