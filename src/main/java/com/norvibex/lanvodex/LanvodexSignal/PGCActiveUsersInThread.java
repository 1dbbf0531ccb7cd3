/*
 * Immutable pair of counts for a group thread: the total participants, and the number of distinct
 * senders holding sender keys, as built by PGCActiveUsersLiveData.
 */
package com.norvibex.lanvodex.LanvodexSignal;

public class PGCActiveUsersInThread {
    private int mNumOfParticipants;
    private int mNumOfActiveParticipants;

    public PGCActiveUsersInThread(int numOfParticipants, int numOfActiveParticipants) {
        this.mNumOfParticipants = numOfParticipants;
        this.mNumOfActiveParticipants = numOfActiveParticipants;
    }

    public int getNumOfParticipants() {
        return mNumOfParticipants;
    }

    public int getNumOfActiveParticipants() {
        return mNumOfActiveParticipants;
    }
}
