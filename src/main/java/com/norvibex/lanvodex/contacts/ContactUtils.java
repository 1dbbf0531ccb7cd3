/*
 * Search helpers over profiles: a trie lookup flattened into a list, a case-insensitive substring
 * test over search keys, and a display name with a fallback for a missing profile.
 */
package com.norvibex.lanvodex.contacts;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.Trie;
import com.norvibex.lanvodex.Utils.TrieObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ContactUtils {
    public static List<Profile> searchProfiles(String constraint, Trie<Profile> mContactsTrie) {
        Set<TrieObject<Profile>> trieObjects = mContactsTrie.search(constraint);

        // Each matching entry's profile is copied into a list sized to the number of matches.
        List<Profile> contacts = new ArrayList<>(trieObjects.size());

        for (TrieObject<Profile> trieObject : trieObjects) {
            contacts.add(trieObject.value);
        }

        return contacts;
    }

    public static boolean constraintMatchesAnyKey(String constraint, List<String> searchKeys) {
        // Null or empty keys match nothing; otherwise a match is any key containing the
        // constraint, ignoring case, so "ann" matches "Joanna".
        if (searchKeys == null || searchKeys.isEmpty()) {
            return false;
        }

        for (String searchKey : searchKeys) {
            if (StringUtils.containsIgnoreCase(searchKey, constraint)) {
                return true;
            }
        }

        return false;
    }

    public static String getDisplayName(Profile profile) {
        if (profile == null) {
            // A null profile gets the localized unknown-user text instead of a failure.
            return LanvodexApplication.getContext().getString(R.string.unknown_user);
        } else {
            return profile.getDisplayName();
        }
    }
}
