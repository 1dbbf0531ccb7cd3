package com.norvibex.lanvodex.ConversationDetailList;

import com.norvibex.lanvodex.contacts.Profile;

import java.util.Collection;

/**
 * Receives profile lists from a loader and reports which load request is current.
 */
interface LoaderInterface {
    /**
     * Returns the current load request ID.
     * @return request ID.
     */
    public int getCurrentRequestID();

    /**
     * Delivers a new list of profiles.
     * @param profiles list of profiles received from loader.
     */
    public void deliverLoadedProfiles(Collection<Profile> profiles);
}
