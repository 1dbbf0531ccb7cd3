package com.norvibex.lanvodex.SyncAdapter;

/**
 * A matched Lanvodex user as synced into the local contacts: username, name, how the match was
 * made, avatar and whether the profile is hidden.
 */
public class User {
    private final String userName;
    private final String firstName;
    private final String lastName;
    private int matchedBy;
    private String matchedData;
    private final String imageUrl;
    private final String imageUrlType;
    private final boolean hidden;

    public User(String userName, String firstName, String lastName, int matchedBy, String matchedData,
                String imageUrl, String imageUrlType, boolean hidden) {
        this.userName = userName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.matchedBy = matchedBy;
        this.matchedData = matchedData;
        this.imageUrl = imageUrl;
        this.imageUrlType = imageUrlType;
        this.hidden = hidden;
    }

    public String getUserName() {
        return userName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public int getMatchedBy() {
        return matchedBy;
    }

    public void setMatchedBy(int matchedBy) {
        this.matchedBy = matchedBy;
    }

    public String getMatchedData() {
        return matchedData;
    }

    public void setMatchedData(String matchedData) {
        this.matchedData = matchedData;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageUrlType() {
        return imageUrlType;
    }

    public boolean isHidden() {
        return hidden;
    }
}
