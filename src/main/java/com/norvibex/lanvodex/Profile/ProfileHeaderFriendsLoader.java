/*
 * Loads the friends shown in a user's profile header, in steps driven by callbacks. Starting the
 * loader asks ContactsController for the user's friend ids. If any of those ids has no cached
 * profile, or a stale one, the missing ids are fetched from ProfilesController. Whether that fetch
 * succeeds or fails, profiles are then read again from the cache. Profiles of users in privacy
 * mode are dropped, contacts of the signed-in user are counted as mutual friends, and the result
 * is delivered as a ProfileFriendInfo.
 */
package com.norvibex.lanvodex.Profile;

import android.content.Context;

import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Utils.BaseNormalLoader;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.contacts.BasicProfile;
import com.norvibex.lanvodex.contacts.ContactsController;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

public class ProfileHeaderFriendsLoader extends BaseNormalLoader<ProfileFriendInfo> implements ContactsController.FriendsIDsLoadCallback, ProfilesController.FriendsProfilesLoadCallback {

    private final RVLog logger = new RVLog(ProfileHeaderFriendsLoader.class.getSimpleName());

    private final String userId;
    private ArrayList<String> friendIdList;

    public ProfileHeaderFriendsLoader(Context context, String userId) {
        super(context);
        this.userId = userId;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        ContactsController.getInstance().getContactsListForUserId(userId, this);
    }

    /**
     * The list passed in is kept as friendIdList and changed in place. The viewed user and the
     * signed-in user are removed from it, so neither is counted as a friend.
     */
    @Override
    public void onFriendsIDsLoaded(ArrayList<String> friendsIDs) {
        friendIdList = friendsIDs;
        friendsIDs.remove(userId);
        friendsIDs.remove(SessionManager.getInstance().getUserId());

        // Any exception while checking or fetching profiles delivers an empty result, so the
        // loader still finishes.
        try {
            if (shouldFetchProfileInfo(friendIdList)) {
                fetchProfileInfoFromServer(friendIdList);
            } else {
                getProfilesAndProcess();
            }
        } catch (Exception e) {
            safeDeliverResult(new ProfileFriendInfo(new ArrayList<>(), 0, new ArrayList<>()));
        }
    }

    private void getProfilesAndProcess() {
        Collection<Profile> profilesCollection = getProfilesForUsers(friendIdList);
        processFriendProfiles(profilesCollection);
    }

    /**
     * The filter removes privacy-mode profiles from the collection itself. The id list is passed
     * on without that filter, so it can still hold ids whose profiles were dropped.
     */
    private void processFriendProfiles(Collection<Profile> profilesCollection) {
        CollectionUtils.filter(profilesCollection, new PrivacySettingCheckPredicate());
        // A friend counts as mutual when ContactsController reports that friend as a contact of
        // the signed-in user.
        int mutualFriendsCount = CollectionUtils.countMatches(profilesCollection, new MutualFriendsPredicate());
        safeDeliverResult(new ProfileFriendInfo(profilesCollection, mutualFriendsCount, friendIdList));
    }

    /**
     * Reads profiles only from the cache, without fetching them; ids that have no cached profile
     * are skipped, so the result can be shorter than the id list.
     */
    private List<Profile> getProfilesForUsers(List<String> userIds) {
        ArrayList<Profile> friendsList = new ArrayList<>(userIds.size());
        for (String uid : userIds) {
            Profile profile = ProfilesController.getInstance()
                    .getProfileForUserId(uid, false);
            CollectionUtils.addIgnoreNull(friendsList, profile);
        }
        return friendsList;
    }

    /**
     * Only ids with a missing or stale profile are sent; for example, if 2 of 5 ids lack a fresh
     * profile, the request holds those 2.
     */
    private void fetchProfileInfoFromServer(List<String> userIds) {
        ArrayList<String> serverFetchIds = new ArrayList<>(10);
        CollectionUtils.select(userIds, new ShouldFetchProfilePredicate(), serverFetchIds);
        ProfilesController.getInstance()
                .getProfilesForUserIds(serverFetchIds, this);
    }

    /**
     * True as soon as one id needs a fetch, so a fully cached list skips the server round trip.
     */
    private static boolean shouldFetchProfileInfo(List<String> userIds) {
        return CollectionUtils.find(userIds, new ShouldFetchProfilePredicate()) != null;
    }

    /**
     * The loaded collection is ignored; profiles are read from the cache again instead, as they
     * are after a failed load.
     */
    @Override
    public void onFriendsProfilesLoaded(Collection<Profile> friendsProfiles) {
        getProfilesAndProcess();
    }

    @Override
    public void onProfilesLoadFailed() {
        getProfilesAndProcess();
    }

    /**
     * Keeps nulls and any profile without the privacy-mode account flag.
     */
    private static class PrivacySettingCheckPredicate implements Predicate<Profile> {
        @Override
        public boolean evaluate(Profile object) {
            return object == null || !object.hasAccountFlag("user_privacy_mode_enabled");
        }
    }

    private static class MutualFriendsPredicate implements Predicate<Profile> {
        @Override
        public boolean evaluate(Profile object) {
            if (object != null) {
                String userId = object.getUserId();
                return ContactsController.getInstance().isContact(userId);
            }
            return false;
        }
    }

    /**
     * A null id is never fetched; an id is fetched when its profile is uncached or not fresh.
     */
    private static class ShouldFetchProfilePredicate implements Predicate<String> {
        @Override
        public boolean evaluate(String object) {
            if (object != null) {
                BasicProfile profile = ProfilesController.getInstance()
                        .getProfileForUserId(object, false);
                return profile == null || !profile.isFresh();
            }
            return false;
        }
    }
}
