/*
 * Holds one image message's id, sender and content JSON; GIF detection is delegated to
 * ImageFileHelper.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import com.norvibex.lanvodex.ImageControl.ImageFileHelper;

import org.json.JSONObject;

class ImageInfoHolder{
    String messageId;
    String sentFrom;
    JSONObject contentJson;

    boolean isGif() {
        return ImageFileHelper.isGif(contentJson);
    }
}
