package com.norvibex.lanvodex.MessageControl;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MessageMention {
    @Expose
    @SerializedName("s")
    private int s;          // start: The start index of the mention within the message text

    @Expose
    @SerializedName("l")
    private int l;          // length: The length of the mention

    @Expose
    @SerializedName("user_id")
    private String user_id; // user_id: The user_id of the participant mentioned

    // Constructor
    public MessageMention(int s, int l, String user_id) {
        // No validation is done, so start and length are not checked against the message text.
        this.s = s;
        this.l = l;
        this.user_id = user_id;
    }

    // Getters and Setters
    public int getStart() {
        return s;
    }

    public void setStart(int s) {
        this.s = s;
    }

    public int getLength() {
        return l;
    }

    public void setLength(int l) {
        this.l = l;
    }

    public String getUserId() {
        return user_id;
    }

    public void setUserId(String user_id) {
        this.user_id = user_id;
    }

    // Override toString for better representation
    @Override
    public String toString() {
        return "MessageMention{" +
               "start=" + s +
               ", length=" + l +
               ", userId='" + user_id + '\'' +
               '}';
    }
}
