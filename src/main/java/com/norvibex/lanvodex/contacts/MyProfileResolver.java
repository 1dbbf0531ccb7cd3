package com.norvibex.lanvodex.contacts;

import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Utils.RVLog;

/**
 * Resolves "my profile".
 *
 * Compares ProfilesController's userProfile against SessionManager's intended
 * userId. On mismatch, triggers a one-shot cache refresh (via resetUserProfileCache).
 * If mismatch persists after reset, returns null rather than a wrong profile.
 */
public class MyProfileResolver {

    private static final RVLog logger = new RVLog("MyProfileResolver");

    /**
     * Abstraction over the two ProfilesController methods used here.
     */
    interface ProfileSource {
        Profile getMyProfile();
        void resetUserProfileCache();
    }

    public static Profile resolve() {
        // The controller and the session userId are fetched on every call.
        final ProfilesController controller = ProfilesController.getInstance();
        String sessionUserId = SessionManager.getInstance().getUserId();
        return resolveInternal(sessionUserId, new ProfileSource() {
            @Override
            public Profile getMyProfile() {
                return controller.getMyProfile();
            }
            @Override
            public void resetUserProfileCache() {
                controller.resetUserProfileCache();
            }
        });
    }

    /**
     * Logic:
     *   1. Fetch returned profile.
     *   2. If returnedUserId matches sessionUserId (or sessionUserId is null/empty) → clean, return it.
     *   3. userId mismatch → one-shot self-heal: reset cache, re-fetch.
     *   4. Persists → return null rather than a wrong profile.
     */
    static Profile resolveInternal(String sessionUserId, ProfileSource source) {
        Profile returned = source.getMyProfile();
        if (returned == null) {
            return null;
        }

        // A null or empty session userId leaves nothing to compare, so the first profile is
        // returned unchecked.
        if (sessionUserId != null && !sessionUserId.isEmpty()) {
            String returnedUserId = returned.getUserId();
            if (!sessionUserId.equals(returnedUserId)) {
                logger.error("ENG7759_SELF_HEAL mismatch detected. sessionUserId=" + sessionUserId
                        + " returnedUserId=" + returnedUserId
                        + " returnedFirst=" + returned.getName()
                        + " resetting userProfile cache");
                // The cache is reset at most once per call. A null refetch falls through and is
                // returned as null.
                source.resetUserProfileCache();
                Profile refetched = source.getMyProfile();
                if (refetched != null && !sessionUserId.equals(refetched.getUserId())) {
                    logger.error("ENG7759_SELF_HEAL mismatch persists after reset. sessionUserId="
                            + sessionUserId
                            + " returnedUserId=" + refetched.getUserId()
                            + " returnedFirst=" + refetched.getName());
                    return null;
                }
                return refetched;
            }
        }

        return returned;
    }
}
