/*
 * Loader variant that forces a fresh fetch of one user's profile instead of the parent's lookup,
 * delivering true when profiles load and false when loading fails.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import android.content.Context;

import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;

import java.util.Collection;
import java.util.Collections;

public class ForceFetchProfileLoader extends FetchProfileLoader
        implements ProfilesController.FriendsProfilesLoadCallback {

    public ForceFetchProfileLoader(Context context, String userId) {
        super(context, userId);
    }

    /**
     * Replaces the parent's request entirely, since super is not called, and wraps the single user
     * id in a one-element list.
     */
    @Override
    protected void onStartLoading() {
        ProfilesController.getInstance().
                forceFetchUserProfile(Collections.singletonList(userId), this);
    }

    @Override
    public void onFriendsProfilesLoaded(Collection<Profile> profilesMap) {

        safeDeliverResult(true);
    }

    @Override
    public void onProfilesLoadFailed() {
        safeDeliverResult(false);
    }

}
