/*
 * Stateless static helpers for public profile requests. They pull out the user ids a response
 * actually returned, split an id list into fixed-size batches, and decide from an HTTP status
 * whether every requested user counts as deleted.
 */
package com.norvibex.lanvodex.contacts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for reconciling requested user IDs against a public profile response.
 */
public final class PublicProfilesClientUtil {

    private PublicProfilesClientUtil() {
    }

    /**
     * Reads the "profiles" array and takes each entry's primaryKey, falling back to
     * compatibilityKey when that is blank. Blank ids and non-object entries are skipped, and
     * duplicates collapse in the set. A null response or a missing array yields an empty set.
     */
    public static Set<String> extractReturnedUserIdsFromResponse(
            JSONObject responseJson,
            String primaryKey,
            String compatibilityKey
    ) {
        Set<String> returnedUserIds = new HashSet<>(64);
        if (responseJson == null) {
            return returnedUserIds;
        }

        JSONArray responseArray = responseJson.optJSONArray("profiles");
        if (responseArray == null) {
            return returnedUserIds;
        }

        for (int i = 0; i < responseArray.length(); i++) {
            JSONObject profileJson = responseArray.optJSONObject(i);
            if (profileJson == null) {
                continue;
            }

            String userId = profileJson.optString(primaryKey, null);
            if (StringUtils.isBlank(userId)) {
                userId = profileJson.optString(compatibilityKey, null);
            }
            if (!StringUtils.isBlank(userId)) {
                returnedUserIds.add(userId);
            }
        }

        return returnedUserIds;
    }

    /**
     * Splits the list in order into copies of size batchSize, with a shorter last batch: 5 ids
     * with size 2 give [2, 2, 1]. A non-positive size, or a null or empty list, gives no batches.
     */
    public static List<List<String>> chunkUserIds(List<String> userIds, int batchSize) {
        List<List<String>> batches = new ArrayList<>();
        if (batchSize <= 0 || userIds == null || userIds.isEmpty()) {
            return batches;
        }

        for (int startIndex = 0; startIndex < userIds.size(); startIndex += batchSize) {
            int endIndex = Math.min(userIds.size(), startIndex + batchSize);
            batches.add(new ArrayList<>(userIds.subList(startIndex, endIndex)));
        }

        return batches;
    }

    /**
     * Only a 404 status means all requested users are treated as deleted.
     */
    public static boolean shouldMarkAllRequestedUsersAsDeleted(int statusCode) {
        return statusCode == 404;
    }
}
