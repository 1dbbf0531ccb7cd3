/*
 * Supplies the shared part of every timeline message cell. The constructor looks up the like
 * controls, bubble, timestamp, more button and favourite star. The content-specific timeline
 * holders extend it and reveal their own section of the same layout. The remaining contract
 * answers are fixed: every cell reports outgoing, ungrouped, not hidden and without status. The
 * parts a timeline cell lacks, such as profile picture, encryption icon and unread dot, come back
 * as null, so code written against BaseViewHolderInterface must check for null.
 */
package com.norvibex.lanvodex.Profile.ViewHolders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.UIHelpers.WaveAnimationView;

public class TimelineBaseViewHolder extends RecyclerView.ViewHolder implements BaseViewHolderInterface {
    /**
     * Both ids are null until set; a recycled holder keeps the previous message's ids until they
     * are set again.
     */
    protected String messageId;
    protected String threadId;
    /**
     * Assigned the same view passed to super, so it and the inherited RecyclerView itemView field
     * refer to one view.
     */
    protected View itemView;
    protected ImageButton moreButton;
    protected ImageView favImageView;
    protected ViewGroup likeLayout;
    protected TextView likeCounter;
    protected ImageButton likeButton;
    protected ViewGroup bubble;
    protected TextView timestamp;

    /**
     * Stays 0 until setCellType runs.
     */
    protected int cellType;

    public TimelineBaseViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        likeLayout = itemView.findViewById(R.id.cdl_like_container);
        likeCounter = itemView.findViewById(R.id.cdl_like_counter);
        likeButton = itemView.findViewById(R.id.cdl_like_button);
        bubble = itemView.findViewById(R.id.tc_bubble);
        timestamp = itemView.findViewById(R.id.tc_timestamp);
        moreButton = itemView.findViewById(R.id.tc_more_button);
        favImageView = itemView.findViewById(R.id.tc_fav);
    }

    /**
     * A fixed answer, not derived from messageId or any other bound data.
     */
    @Override
    public boolean isOutgoing() {
        return true;
    }

    public boolean isGrouped() {
        return false;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public TextView getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean shouldShowStatus() {
        return false;
    }

    public View getMessageDetailMarker() {
        return null;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public LetterImageView getProfilePicture() {
        return null;
    }

    @Override
    public ViewGroup getProfilePictureFrame() {
        return null;
    }

    @Override
    public int getCellType() {
        return cellType;
    }

    @Override
    public void setCellType(int cellType) {
        this.cellType = cellType;
    }

    @Override
    public View getTimestampContainer() {
        return null;
    }

    @Override
    public ImageView getEncryptionIcon() {
        return null;
    }

    @Override
    public ImageView getUnreadDot() {
        return null;
    }

    @Override
    public View getCellLayout() {
        return null;
    }

    @Override
    public TextView getFrom() {
        return null;
    }

    @Override
    public TextView getUlDlText() {
        return null;
    }

    @Override
    public WaveAnimationView getWaveAnimationView() {
        return null;
    }

    /**
     * getMoreButton and getItemView are not declared by the interface, so only code holding a
     * timeline holder type can reach them.
     */
    public ImageButton getMoreButton() {
        return moreButton;
    }

    public ViewGroup getBubble() {
        return bubble;
    }

    public ViewGroup getLikeLayout() {
        return likeLayout;
    }

    public ImageButton getLikeButton() {
        return likeButton;
    }

    public TextView getLikeCounter() {
        return likeCounter;
    }

    public ImageView getFavStar() {
        return favImageView;
    }

    public View getItemView() {
        return itemView;
    }
}
