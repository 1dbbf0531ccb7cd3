/*
 * Pairs a message id with a MediaStore video id for thumbnail loading. Equality and hashing use
 * only the message id, so two keys for the same message but different videos compare equal.
 */
package com.norvibex.lanvodex.ImageControl;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * Identifies a particular message.
 */
final class MediaStoreVideoThumbnail {
    final String messageId;
    final int videoId;

    MediaStoreVideoThumbnail(@NonNull String messageId, @NonNull int videoId) {
        this.messageId = messageId;
        this.videoId = videoId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        MediaStoreVideoThumbnail that = (MediaStoreVideoThumbnail) o;
        return messageId.equals(that.messageId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(messageId);
    }
}
