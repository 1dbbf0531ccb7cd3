// Stand-in for the Samsung Rich Notification SDK's SrnStandardTemplate (vendor jar): the primary notification layout.
package com.samsung.android.sdk.richnotification.templates;

public class SrnStandardTemplate {
    public enum HeaderSizeType {
        SMALL
    }

    private final HeaderSizeType headerSize;
    private String subHeader;
    private String body;

    public SrnStandardTemplate(HeaderSizeType headerSize) {
        this.headerSize = headerSize;
    }

    public void setSubHeader(String subHeader) {
        this.subHeader = subHeader;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
