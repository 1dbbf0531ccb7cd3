/*
 * Indexes profiles into a shared trie for search. Each non-null profile is added once per
 * non-empty search key, as a TrieObject pairing that key with the profile, so one profile can be
 * found through several keys.
 */
package com.norvibex.lanvodex.contacts;

import android.text.TextUtils;

import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Trie;
import com.norvibex.lanvodex.Utils.TrieObject;

import java.util.Collection;
import java.util.List;

public class AddProfilesToTrieTask implements Runnable {

    private final RVLog logger = new RVLog("AddProfilesToTrieTask");

    private final Collection<? extends Profile> listOfData;
    private final Trie<Profile> trie;

    public AddProfilesToTrieTask(Trie<Profile> trie, Collection<? extends Profile> listOfData) {
        this.trie = trie;
        this.listOfData = listOfData;
    }

    @Override
    public void run() {

        for (Profile profile : listOfData) {
            if (profile == null) {
                continue;
            }
            List<String> searchKeys = profile.getSearchKeys();
            for (String searchKey : searchKeys) {
                // Empty keys are skipped, including the "" that BasicProfile.getSearchKeys returns
                // for a null name.
                if (!TextUtils.isEmpty(searchKey)) {
                    TrieObject<Profile> trieObject = new TrieObject<>(searchKey, profile);
                    trie.add(trieObject);
                }
            }

        }
    }
}
