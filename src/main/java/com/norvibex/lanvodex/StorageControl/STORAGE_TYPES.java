/*
 * Maps each storage type to the content_type string StorageManager uses in its message delete
 * queries; DATA_TYPE_ALL expands to several content types there.
 */
package com.norvibex.lanvodex.StorageControl;

import com.norvibex.lanvodex.MessageControl.MessageHeader;

public enum STORAGE_TYPES {
    DATA_TYPE_TEXT(MessageHeader.CONTENT_TYPES.TEXT.toString()),
    DATA_TYPE_IMAGE(MessageHeader.CONTENT_TYPES.IMAGE.toString()),
    DATA_TYPE_AUDIO(MessageHeader.CONTENT_TYPES.AUDIO.toString()),
    DATA_TYPE_ALL("all");

    String dataTypeName;

    STORAGE_TYPES(String dataType) {
        dataTypeName = dataType;
    }
}
