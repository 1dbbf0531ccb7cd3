/*
 * Declares the contract every message cell shares, whatever its content. It covers identity (cell
 * type, message id, thread id) and layout flags (outgoing, grouped, hidden, show status). It also
 * gives accessors for the common widgets, such as the bubble, like controls, favourite star,
 * timestamp and profile picture. Content-specific interfaces extend it, so code can style any cell
 * through this type alone.
 */
package com.norvibex.lanvodex.Profile.ViewHolders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.UIHelpers.WaveAnimationView;

public interface BaseViewHolderInterface {

    int getCellType();

    void setCellType(int type);

    boolean isOutgoing();

    boolean isGrouped();

    String getMessageId();

    void setMessageId(String messageId);

    String getThreadId();

    void setThreadId(String threadId);

    ViewGroup getLikeLayout();

    ImageButton getLikeButton();

    TextView getLikeCounter();

    ImageView getFavStar();

    TextView getTimestamp();

    boolean shouldShowStatus();

    View getMessageDetailMarker();

    boolean isHidden();

    LetterImageView getProfilePicture();

    ViewGroup getProfilePictureFrame();

    ViewGroup getBubble();

    View getTimestampContainer();

    ImageView getEncryptionIcon();

    ImageView getUnreadDot();

    View getCellLayout();

    TextView getFrom();

    TextView getUlDlText();

    WaveAnimationView getWaveAnimationView();
}
