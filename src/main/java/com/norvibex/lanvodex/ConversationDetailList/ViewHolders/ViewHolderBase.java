/*
 * Base holder shared by each message cell type: its constructor looks up the views that the cell
 * layouts have in common (sender, avatar, bubble, timestamp, likes, unread dot and markers), then
 * makes visible the content view whose id the subclass returns from getViewStubId. Subclasses call
 * super(itemView) first and only then find their own content views. Besides views, it stores
 * per-binding state: the grouping, expansion, direction, favourite and hidden flags, status
 * visibility, cell type and the message and thread ids. This state is written and read only
 * through plain setters and getters, with no logic of its own.
 */
package com.norvibex.lanvodex.ConversationDetailList.ViewHolders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvibex.lanvodex.Profile.ViewHolders.BaseViewHolderInterface;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.UIHelpers.WaveAnimationView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Base view holder for different cell types
 */
public abstract class ViewHolderBase implements BaseViewHolderInterface {

    //this layout has all the views for every cell type
    private View cellLayout;

    private View timestampContainer;

    private TextView timestamp;

    private LetterImageView profilePicture;

    private ViewGroup profilePictureFrame;

    private TextView from;

    private ViewGroup bubble;

    private TextView ulDlText;

    private ImageView favStar;

    private ImageView encryptionIcon;

    private ViewGroup likeLayout;

    private ImageButton likeButton;

    private TextView likeCounter;

    private ImageView unreadDot;

    private View messageDetailMarker;

    /**
     * The flags below start false, the ids null and the cell type 0 until binding code sets them;
     * nothing here resets them.
     */
    private boolean shouldShowStatus;

    private boolean isGrouped;

    private boolean isExpanded;
    private boolean isOutgoing;
    
    private boolean isFavoriteChat;
    private boolean isHidden;

    /**
     * Protected so subclasses can read the ids and cell type directly instead of going through the
     * getters.
     */
    protected String messageId;
    protected String threadId;
    protected int cellType;

    /**
     * Any common view missing from a given layout leaves its field null, so some getters may
     * return null for some cell types.
     */
    public ViewHolderBase(View itemView) {
        cellLayout = itemView;

        from = itemView.findViewById(R.id.cdl_from);
        profilePicture = itemView.findViewById(R.id.cdl_profileImage);
        profilePictureFrame = itemView.findViewById(R.id.cdl_profileImage_container);
        bubble = itemView.findViewById(R.id.cdl_bubble);
        timestamp = itemView.findViewById(R.id.cdl_timestamp);
        timestampContainer = itemView.findViewById(R.id.cdl_timestamp_container);
        ulDlText = itemView.findViewById(R.id.cdl_ul_dl_text);
        favStar = itemView.findViewById(R.id.cdl_fav);
        encryptionIcon = itemView.findViewById(R.id.cdl_encryption_icon);
        likeLayout = itemView.findViewById(R.id.cdl_like_container);
        likeButton = itemView.findViewById(R.id.cdl_like_button);
        likeCounter = itemView.findViewById(R.id.cdl_like_counter);
        unreadDot = itemView.findViewById(R.id.cdl_unread_dot);
        // cellLayout is the same object as itemView, so this lookup behaves like the ones above.
        messageDetailMarker = cellLayout.findViewById(R.id.cdl_messageDetailMarker);

        // show the content stub of this cell type
        View view = itemView.findViewById(getViewStubId());
        // getViewStubId is a virtual call made during construction, before the subclass's own
        // fields are assigned, so overrides must return a constant. If the layout has no view with
        // that id, findViewById returns null and this line throws, so each layout must contain the
        // stub id of the holder built on it.
        view.setVisibility(View.VISIBLE);

    }

    /**
     * Returns the id of the content view to reveal for this cell type; each subclass shown
     * supplies a different one.
     */
    protected abstract int getViewStubId();

    @Override
    public TextView getFrom() {
        return from;
    }

    @Override
    public TextView getTimestamp() {
        return timestamp;
    }

    @Override
    public View getTimestampContainer() {
        return timestampContainer;
    }

    @Override
    public ViewGroup getBubble() {
        return bubble;
    }

    @Override
    public View getCellLayout() {
        return cellLayout;
    }

    @Override
    public LetterImageView getProfilePicture() {
        return profilePicture;
    }

    @Override
    public ViewGroup getProfilePictureFrame() {
        return profilePictureFrame;
    }

    @Override
    public ImageView getFavStar() {
        return favStar;
    }

    @Override
    public ImageView getEncryptionIcon() {
        return encryptionIcon;
    }

    @Override
    public ViewGroup getLikeLayout() {
        return likeLayout;
    }

    @Override
    public ImageButton getLikeButton() {
        return likeButton;
    }

    @Override
    public TextView getLikeCounter() {
        return likeCounter;
    }

    @Override
    public TextView getUlDlText() {
        return ulDlText;
    }

    @Override
    public ImageView getUnreadDot() {
        return unreadDot;
    }

    @Override
    public View getMessageDetailMarker() {
        return messageDetailMarker;
    }

    @Override
    public boolean isGrouped() {
        return isGrouped;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    @Override
    public boolean isOutgoing() {
        return isOutgoing;
    }

    public boolean isFavoriteChat() {
        return isFavoriteChat;
    }

    @Override
    public boolean isHidden() {
        return isHidden;
    }

    @Override
    public boolean shouldShowStatus() {
        return shouldShowStatus;
    }

    @Override
    public int getCellType() {
        return cellType;
    }

    @Override
    public String getMessageId() {
        return messageId;
    }

    @Override
    public String getThreadId() {
        return threadId;
    }

    public void setGrouped(boolean grouped) {
        isGrouped = grouped;
    }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

    public void setOutgoing(boolean outgoing) {
        isOutgoing = outgoing;
    }

    public void setFavoriteChat(boolean isChatFavorite) {
        isFavoriteChat = isChatFavorite;
    }

    public void setHidden(boolean hidden) {
        isHidden = hidden;
    }

    public void setShouldShowStatus(boolean shouldShowStatus) {
        this.shouldShowStatus = shouldShowStatus;
    }

    @Override
    public void setCellType(int cellType) {
        this.cellType = cellType;
    }

    @Override
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    @Override
    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    /**
     * Default for cell types without a wave animation, so callers must allow for null; the audio
     * holder overrides it.
     */
    @Override
    public WaveAnimationView getWaveAnimationView() {
        return null;
    }

    /**
     * SOURCE retention means the annotation is dropped at compile time and leaves nothing to
     * inspect at runtime; it declares no members.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TimelineViewType {}

}
