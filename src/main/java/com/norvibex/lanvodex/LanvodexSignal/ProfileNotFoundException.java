/*
 * Checked exception carrying a user id both as its message and through getUserId.
 */
package com.norvibex.lanvodex.LanvodexSignal;

public class ProfileNotFoundException extends Exception {
    private String userId;

    public ProfileNotFoundException(String userId) {
        super(userId);
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
