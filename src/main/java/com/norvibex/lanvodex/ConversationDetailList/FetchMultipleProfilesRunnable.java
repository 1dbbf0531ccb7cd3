package com.norvibex.lanvodex.ConversationDetailList;

import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;

import java.util.HashSet;
import java.util.Set;

/*
 * Helper class to collect the sender Profiles of Messages as they are fetched, then deliver all of
 * the Profiles to the loader at once after the expected number has arrived, as long as the
 * request is still the loader's current one.
 */
class FetchMultipleProfilesRunnable implements ProfilesController.ProfileReadyRunnable {

    private LoaderInterface loaderInterface;
    private Set<Profile> fetchedProfiles;
    private final int myRequestId;
    private final int numProfilesToFetch;
    private volatile int counter = 0;

    public FetchMultipleProfilesRunnable(int myRequestId, int numProfilesToFetch,
                                         LoaderInterface loaderInterface) {
        this.myRequestId = myRequestId;
        this.numProfilesToFetch = numProfilesToFetch;
        this.loaderInterface = loaderInterface;
        // Equal profiles collapse in the set, so the delivered set can be smaller than
        // numProfilesToFetch.
        fetchedProfiles = new HashSet<>(numProfilesToFetch);
    }

    @Override
    public void run(Profile profile) {
        if (profile != null) {
            fetchedProfiles.add(profile);
        }
        // Every callback counts, including null profiles, so a failed fetch still moves toward
        // delivery.
        ++counter;
        // A request that is no longer current delivers nothing. Once the count is reached, every
        // later callback delivers the same set again.
        if (myRequestId == loaderInterface.getCurrentRequestID()
                && counter >= numProfilesToFetch) {
            loaderInterface.deliverLoadedProfiles(fetchedProfiles);
        }
    }
}
