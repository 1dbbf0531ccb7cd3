/*
 * Holds the result of loading a user's friends: the profiles that may be shown, how many of them
 * are contacts of the signed-in user, and the friend id list.
 */
package com.norvibex.lanvodex.Profile;

import com.norvibex.lanvodex.contacts.Profile;

import java.util.ArrayList;
import java.util.Collection;

public class ProfileFriendInfo {
    Collection<Profile> friendsList;
    int mutualFriendsCount;
    ArrayList<String> friendIdList;

    public ProfileFriendInfo(Collection<Profile> friendsList, int mutualFriendsCount, ArrayList<String> friendIdList) {
        this.friendsList = friendsList;
        this.mutualFriendsCount = mutualFriendsCount;
        this.friendIdList = friendIdList;
    }
}
