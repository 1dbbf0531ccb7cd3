package com.norvibex.lanvodex.Search;

import android.text.TextUtils;

import com.norvibex.lanvodex.Utils.AsyncTrieConstructor;
import com.norvibex.lanvodex.Utils.Trie;
import com.norvibex.lanvodex.Utils.TrieObject;
import com.norvibex.lanvodex.contacts.Profile;

import java.util.Collection;

/**
 * An AsyncTask that constructs the TrieTree. The tree is created of the search keys of the
 * contacts. Once the Trie is created the onPostExecute() methods should be implemented that
 * will cache the tree once it is complete.
 */
public abstract class ContactsTrieConstructor extends AsyncTrieConstructor<Profile> {

    public ContactsTrieConstructor(Collection<Profile> data, Trie<Profile> trie) {
        super(data, trie);
    }

    @Override
    protected Trie<Profile> doInBackground(Void... params) {
        // Null or empty input returns the given trie unchanged rather than null.
        if (listOfData == null || listOfData.isEmpty()) {
            return trieReference;
        }

        for (Profile contact : listOfData) {
            if (contact != null) {
                //get the search keys of the contact
                Collection<String> names = contact.getSearchKeys();
                // Null contacts are skipped. A profile is added once per non-empty search key, so
                // one contact can be found under several keys.
                addToTrie(contact, names);
            }
        }

        return trieReference;
    }

    private void addToTrie(Profile contact, Collection<String> searchKeys) {
        for (String key : searchKeys) {
            // Empty keys are never added to the trie.
            if (!TextUtils.isEmpty(key)) {
                TrieObject<Profile> trieObject = new TrieObject<>(key, contact);
                trieReference.add(trieObject);
            }
        }
    }
}
