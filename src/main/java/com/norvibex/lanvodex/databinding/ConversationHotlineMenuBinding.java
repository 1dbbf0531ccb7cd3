/*
 * Binds the views of the conversation_hotline_menu layout to typed final fields, either after
 * inflating that layout through inflate or from an existing root passed to bind. bind walks the
 * required views in a fixed order, setting a shared id before each lookup, and on the first absent
 * one leaves its labeled block and throws a NullPointerException naming that resource. Three views
 * are optional and are stored as null when absent. ConversationGroupMenuBinding also calls bind on
 * a child of its own root, so a failure here surfaces through that binding too.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

/**
 * Each instance is tied to one inflated root; all fields are final and set once by the private
 * constructor, which only bind reaches, so the references never change after binding.
 */
public final class ConversationHotlineMenuBinding implements ViewBinding {
    /**
     * Same object as rootIdV2; both come from the rootView argument of bind cast to
     * RelativeLayout.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ImageView audioImage;

    /**
     * Null when the layout lacks this id, as are cdlStatusBarScrimHotline and toolbarHotline; bind
     * looks them up without a required check, so callers must test them before use.
     */
    @Nullable
    public final View cdlStatusBarScrim;

    @Nullable
    public final View cdlStatusBarScrimHotline;

    @NonNull
    public final RelativeLayout chmAddtochatLayout;

    @NonNull
    public final TextView chmAddtochatText;

    @NonNull
    public final ImageView chmChatNotifImage;

    @NonNull
    public final RelativeLayout chmChatNotifLayout;

    @NonNull
    public final TextView chmChatNotifStateText;

    @NonNull
    public final TextView chmChatNotifText;

    @NonNull
    public final ImageView chmClearallmsgImage;

    @NonNull
    public final RelativeLayout chmClearallmsgLayout;

    @NonNull
    public final TextView chmClearallmsgText;

    @NonNull
    public final LinearLayout chmHotlineBlock;

    @NonNull
    public final ImageView chmInterruptModeImage;

    @NonNull
    public final RelativeLayout chmInterruptModeLayout;

    @NonNull
    public final TextView chmInterruptModeStatus;

    @NonNull
    public final TextView chmInterruptModeText;

    @NonNull
    public final ImageView chmInterruptModeVproBadge;

    @NonNull
    public final ImageView chmMarkallmsgImage;

    @NonNull
    public final RelativeLayout chmMarkallmsgLayout;

    @NonNull
    public final TextView chmMarkallmsgText;

    @NonNull
    public final TextView chmVwScrtyNmbText;

    @NonNull
    public final ImageView chmVwScrtyNmbrImage;

    @NonNull
    public final RelativeLayout chmVwScrtyNmbrLayout;

    @NonNull
    public final RelativeLayout rootIdV2;

    /**
     * Checked after the root cast in bind, unlike every other required view, so its absence is
     * only reported once the root has passed the RelativeLayout cast.
     */
    @NonNull
    public final LinearLayout stLinearLayout;

    @Nullable
    public final Toolbar toolbarHotline;

    /**
     * Called only from bind with all required views already null-checked; the argument order must
     * match this list exactly, since many neighbouring parameters share a type and a swap would
     * compile yet bind the wrong view.
     */
    private ConversationHotlineMenuBinding(@NonNull RelativeLayout rootView, @NonNull ImageView audioImage,
                                           @Nullable View cdlStatusBarScrim, @Nullable View cdlStatusBarScrimHotline,
                                           @NonNull RelativeLayout chmAddtochatLayout,
                                           @NonNull TextView chmAddtochatText, @NonNull ImageView chmChatNotifImage,
                                           @NonNull RelativeLayout chmChatNotifLayout,
                                           @NonNull TextView chmChatNotifStateText, @NonNull TextView chmChatNotifText,
                                           @NonNull ImageView chmClearallmsgImage,
                                           @NonNull RelativeLayout chmClearallmsgLayout,
                                           @NonNull TextView chmClearallmsgText,
                                           @NonNull LinearLayout chmHotlineBlock,
                                           @NonNull ImageView chmInterruptModeImage,
                                           @NonNull RelativeLayout chmInterruptModeLayout,
                                           @NonNull TextView chmInterruptModeStatus,
                                           @NonNull TextView chmInterruptModeText,
                                           @NonNull ImageView chmInterruptModeVproBadge,
                                           @NonNull ImageView chmMarkallmsgImage,
                                           @NonNull RelativeLayout chmMarkallmsgLayout,
                                           @NonNull TextView chmMarkallmsgText,
                                           @NonNull TextView chmVwScrtyNmbText,
                                           @NonNull ImageView chmVwScrtyNmbrImage,
                                           @NonNull RelativeLayout chmVwScrtyNmbrLayout,
                                           @NonNull RelativeLayout rootIdV2,
                                           @NonNull LinearLayout stLinearLayout, @Nullable Toolbar toolbarHotline) {
        this.rootView = rootView;
        this.audioImage = audioImage;
        this.cdlStatusBarScrim = cdlStatusBarScrim;
        this.cdlStatusBarScrimHotline = cdlStatusBarScrimHotline;
        this.chmAddtochatLayout = chmAddtochatLayout;
        this.chmAddtochatText = chmAddtochatText;
        this.chmChatNotifImage = chmChatNotifImage;
        this.chmChatNotifLayout = chmChatNotifLayout;
        this.chmChatNotifStateText = chmChatNotifStateText;
        this.chmChatNotifText = chmChatNotifText;
        this.chmClearallmsgImage = chmClearallmsgImage;
        this.chmClearallmsgLayout = chmClearallmsgLayout;
        this.chmClearallmsgText = chmClearallmsgText;
        this.chmHotlineBlock = chmHotlineBlock;
        this.chmInterruptModeImage = chmInterruptModeImage;
        this.chmInterruptModeLayout = chmInterruptModeLayout;
        this.chmInterruptModeStatus = chmInterruptModeStatus;
        this.chmInterruptModeText = chmInterruptModeText;
        this.chmInterruptModeVproBadge = chmInterruptModeVproBadge;
        this.chmMarkallmsgImage = chmMarkallmsgImage;
        this.chmMarkallmsgLayout = chmMarkallmsgLayout;
        this.chmMarkallmsgText = chmMarkallmsgText;
        this.chmVwScrtyNmbText = chmVwScrtyNmbText;
        this.chmVwScrtyNmbrImage = chmVwScrtyNmbrImage;
        this.chmVwScrtyNmbrLayout = chmVwScrtyNmbrLayout;
        this.rootIdV2 = rootIdV2;
        this.stLinearLayout = stLinearLayout;
        this.toolbarHotline = toolbarHotline;
    }

    /**
     * Returns the RelativeLayout root given to bind; when created through inflate with
     * attachToParent true, that root is already a child of the parent.
     */
    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and no attachment, so the returned root has no parent layout
     * parameters until the caller adds it somewhere.
     */
    @NonNull
    public static ConversationHotlineMenuBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passing true for attachToParent requires a non-null parent, because parent.addView is called
     * on it directly.
     */
    @NonNull
    public static ConversationHotlineMenuBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                         boolean attachToParent) {
        // attachToRoot is false so the inflater returns the layout's own root rather than parent;
        // a non-null parent still supplies layout parameters, and the add below happens by hand
        // only when asked.
        View root = inflater.inflate(R.layout.conversation_hotline_menu, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs whether or not the root was attached, so a layout missing a required view
        // throws only after the root may already have been added to parent.
        return bind(root);
    }

    /**
     * Each lookup searches below rootView with ViewBindings.findChildViewById and its generic
     * result is cast to the local's declared type, so a view with a matching id but an
     * incompatible class throws ClassCastException instead of the missing-view error.
     */
    @NonNull
    public static ConversationHotlineMenuBinding bind(@NonNull View rootView) {
        // Optional views may be absent; the first missing required view is reported below.
        int id;
        // Every required lookup sets id first, so at any break it names the view that failed; for
        // example, with audioImage and chm_addtochat_layout present but chm_addtochat_text absent,
        // the throw reports chm_addtochat_text. With several missing, only the earliest in this
        // order is reported.
        missingId: {
            id = R.id.audioImage;
            ImageView audioImage = ViewBindings.findChildViewById(rootView, id);
            if (audioImage == null) {
                break missingId;
            }

            // These optional lookups leave id untouched, so a later missing required view is never
            // misreported as one of them, and their null results go straight into the nullable
            // fields.
            View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_status_bar_scrim);
            View cdlStatusBarScrimHotline = ViewBindings.findChildViewById(rootView, R.id.cdl_status_bar_scrim_hotline);

            id = R.id.chm_addtochat_layout;
            RelativeLayout chmAddtochatLayout = ViewBindings.findChildViewById(rootView, id);
            if (chmAddtochatLayout == null) {
                break missingId;
            }

            id = R.id.chm_addtochat_text;
            TextView chmAddtochatText = ViewBindings.findChildViewById(rootView, id);
            if (chmAddtochatText == null) {
                break missingId;
            }

            id = R.id.chm_chat_notif_Image;
            ImageView chmChatNotifImage = ViewBindings.findChildViewById(rootView,
                    id);
            if (chmChatNotifImage == null) {
                break missingId;
            }

            id = R.id.chm_chat_notifLayout;
            RelativeLayout chmChatNotifLayout = ViewBindings.findChildViewById(rootView, id);
            if (chmChatNotifLayout == null) {
                break missingId;
            }

            id = R.id.chm_chat_notif_state_text;
            TextView chmChatNotifStateText = ViewBindings.findChildViewById(rootView, id);
            if (chmChatNotifStateText == null) {
                break missingId;
            }

            id = R.id.chm_chat_notif_text;
            TextView chmChatNotifText = ViewBindings.findChildViewById(rootView, id);
            if (chmChatNotifText == null) {
                break missingId;
            }

            id = R.id.chm_clearallmsg_image;
            ImageView chmClearallmsgImage = ViewBindings.findChildViewById(rootView,
                    id);
            if (chmClearallmsgImage == null) {
                break missingId;
            }

            id = R.id.chm_clearallmsg_layout;
            RelativeLayout chmClearallmsgLayout = ViewBindings.findChildViewById(rootView, id);
            if (chmClearallmsgLayout == null) {
                break missingId;
            }

            id = R.id.chm_clearallmsg_text;
            TextView chmClearallmsgText = ViewBindings.findChildViewById(rootView, id);
            if (chmClearallmsgText == null) {
                break missingId;
            }

            id = R.id.chm_hotline_block;
            LinearLayout chmHotlineBlock = ViewBindings.findChildViewById(rootView, id);
            if (chmHotlineBlock == null) {
                break missingId;
            }

            id = R.id.chm_interrupt_mode_Image;
            ImageView chmInterruptModeImage = ViewBindings.findChildViewById(rootView,
                    id);
            if (chmInterruptModeImage == null) {
                break missingId;
            }

            id = R.id.chm_interrupt_modeLayout;
            RelativeLayout chmInterruptModeLayout = ViewBindings.findChildViewById(rootView, id);
            if (chmInterruptModeLayout == null) {
                break missingId;
            }

            id = R.id.chm_interrupt_mode_status;
            TextView chmInterruptModeStatus = ViewBindings.findChildViewById(rootView, id);
            if (chmInterruptModeStatus == null) {
                break missingId;
            }

            id = R.id.chm_interrupt_mode_text;
            TextView chmInterruptModeText = ViewBindings.findChildViewById(rootView, id);
            if (chmInterruptModeText == null) {
                break missingId;
            }

            id = R.id.chm_interrupt_mode_vpro_badge;
            ImageView chmInterruptModeVproBadge = ViewBindings.findChildViewById(rootView,
                    id);
            if (chmInterruptModeVproBadge == null) {
                break missingId;
            }

            id = R.id.chm_markallmsg_image;
            ImageView chmMarkallmsgImage = ViewBindings.findChildViewById(rootView,
                    id);
            if (chmMarkallmsgImage == null) {
                break missingId;
            }

            id = R.id.chm_markallmsg_layout;
            RelativeLayout chmMarkallmsgLayout = ViewBindings.findChildViewById(rootView, id);
            if (chmMarkallmsgLayout == null) {
                break missingId;
            }

            id = R.id.chm_markallmsg_text;
            TextView chmMarkallmsgText = ViewBindings.findChildViewById(rootView, id);
            if (chmMarkallmsgText == null) {
                break missingId;
            }

            id = R.id.chm_vwScrtyNmb_text;
            TextView chmVwScrtyNmbText = ViewBindings.findChildViewById(rootView, id);
            if (chmVwScrtyNmbText == null) {
                break missingId;
            }

            id = R.id.chm_vwScrtyNmbr_image;
            ImageView chmVwScrtyNmbrImage = ViewBindings.findChildViewById(rootView,
                    id);
            if (chmVwScrtyNmbrImage == null) {
                break missingId;
            }

            id = R.id.chm_vwScrtyNmbr_layout;
            RelativeLayout chmVwScrtyNmbrLayout = ViewBindings.findChildViewById(rootView, id);
            if (chmVwScrtyNmbrLayout == null) {
                break missingId;
            }

            // This cast runs before the stLinearLayout check, so a root that is not a
            // RelativeLayout throws ClassCastException even when st_linearLayout is also missing;
            // rootView and rootIdV2 end up as the same object.
            RelativeLayout rootIdV2 = (RelativeLayout) rootView;

            id = R.id.st_linearLayout;
            LinearLayout stLinearLayout = ViewBindings.findChildViewById(rootView, id);
            if (stLinearLayout == null) {
                break missingId;
            }

            // toolbar_hotline is optional: no id update and no null check, so an absent toolbar
            // yields a null field rather than an exception.
            Toolbar toolbarHotline = ViewBindings.findChildViewById(rootView, R.id.toolbar_hotline);

            // Argument order mirrors the constructor's parameter list; rootView is cast again
            // here, yielding the same object already held in rootIdV2.
            return new ConversationHotlineMenuBinding((RelativeLayout) rootView,
                    audioImage, cdlStatusBarScrim, cdlStatusBarScrimHotline, chmAddtochatLayout,
                    chmAddtochatText, chmChatNotifImage, chmChatNotifLayout, chmChatNotifStateText,
                    chmChatNotifText, chmClearallmsgImage, chmClearallmsgLayout, chmClearallmsgText,
                    chmHotlineBlock, chmInterruptModeImage, chmInterruptModeLayout,
                    chmInterruptModeStatus, chmInterruptModeText, chmInterruptModeVproBadge,
                    chmMarkallmsgImage, chmMarkallmsgLayout, chmMarkallmsgText, chmVwScrtyNmbText,
                    chmVwScrtyNmbrImage, chmVwScrtyNmbrLayout, rootIdV2, stLinearLayout, toolbarHotline);
        }
        // id is the first required view found missing. getResourceName gives its full name, for
        // example com.norvibex.lanvodex:id/chm_hotline_block.
        String resourceName = rootView.getResources().getResourceName(id);
        // Reaching this line means bind never returns a partial binding: either every required
        // view is present or the caller, including ConversationGroupMenuBinding, receives this
        // exception.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
