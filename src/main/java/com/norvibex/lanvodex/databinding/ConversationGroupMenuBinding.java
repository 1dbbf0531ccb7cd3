/*
 * Binds the views of the conversation_group_menu layout to typed final fields so callers reach
 * them without repeated lookups. Callers either inflate the layout through one of the two inflate
 * methods, which both end in bind, or pass an already inflated root straight to bind. bind checks
 * each required view in a fixed order, stops at the first one absent and throws a
 * NullPointerException naming its resource, while three optional views are stored as null when
 * absent. A nested ConversationHotlineMenuBinding is built from one child view, so that layout's
 * required views must also be present for this binding to succeed.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

/**
 * Each instance belongs to one inflated root; every field is final and set once by the private
 * constructor, which only bind reaches, so the references never change after binding.
 */
public final class ConversationGroupMenuBinding implements ViewBinding {
    /**
     * The inflated root returned by getRoot; it is the same object as rootIdV2, since both come
     * from the rootView passed to bind.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final View cgmControlchatDivider;

    @NonNull
    public final ImageView cgmControlchatImage;

    @NonNull
    public final RelativeLayout cgmControlchatLayout;

    @NonNull
    public final TextView cgmControlchatText;

    @NonNull
    public final SwitchCompat cgmControlstateSwitch;

    @NonNull
    public final View cgmLeavechatDivider;

    @NonNull
    public final ImageView cgmLeavechatImage;

    @NonNull
    public final RelativeLayout cgmLeavechatLayout;

    @NonNull
    public final TextView cgmLeavechatText;

    @NonNull
    public final ImageView cgmMembersArrow;

    @NonNull
    public final ImageView cgmMembersImage;

    @NonNull
    public final RelativeLayout cgmMembersLayout;

    @NonNull
    public final TextView cgmMembersText;

    @NonNull
    public final ImageView cgmRenamechatArrow;

    @NonNull
    public final View cgmRenamechatDivider;

    @NonNull
    public final ImageView cgmRenamechatImage;

    @NonNull
    public final RelativeLayout cgmRenamechatLayout;

    @NonNull
    public final TextView cgmRenamechatText;

    @NonNull
    public final ImageView chmControlstateVproBadge;

    /**
     * Child binding built by ConversationHotlineMenuBinding.bind over the view with id
     * conversation_hotline_menu_ref, giving access to the hotline menu views nested in this
     * layout.
     */
    @NonNull
    public final ConversationHotlineMenuBinding conversationHotlineMenuRef;

    @NonNull
    public final RelativeLayout rootIdV2;

    /**
     * Null when the layout has no view with this id, because bind looks it up without a required
     * check; callers must test it, and likewise cdlStatusBarScrimGroup and toolbarGroup, before
     * use.
     */
    @Nullable
    public final View cdlStatusBarScrim;

    @Nullable
    public final View cdlStatusBarScrimGroup;

    @Nullable
    public final Toolbar toolbarGroup;

    /**
     * Reached only from bind after every required view is found, so the non-null parameters hold
     * real views while the nullable ones may carry null straight from their lookups.
     */
    private ConversationGroupMenuBinding(@NonNull RelativeLayout rootView, @Nullable View cdlStatusBarScrim,
                                         @Nullable View cdlStatusBarScrimGroup, @NonNull View cgmControlchatDivider, @NonNull ImageView cgmControlchatImage,
                                         @NonNull RelativeLayout cgmControlchatLayout, @NonNull TextView cgmControlchatText,
                                         @NonNull SwitchCompat cgmControlstateSwitch, @NonNull View cgmLeavechatDivider,
                                         @NonNull ImageView cgmLeavechatImage, @NonNull RelativeLayout cgmLeavechatLayout,
                                         @NonNull TextView cgmLeavechatText, @NonNull ImageView cgmMembersArrow,
                                         @NonNull ImageView cgmMembersImage, @NonNull RelativeLayout cgmMembersLayout,
                                         @NonNull TextView cgmMembersText, @NonNull ImageView cgmRenamechatArrow,
                                         @NonNull View cgmRenamechatDivider, @NonNull ImageView cgmRenamechatImage,
                                         @NonNull RelativeLayout cgmRenamechatLayout, @NonNull TextView cgmRenamechatText,
                                         @NonNull ImageView chmControlstateVproBadge,
                                         @NonNull ConversationHotlineMenuBinding conversationHotlineMenuRef,
                                         @NonNull RelativeLayout rootIdV2, @Nullable Toolbar toolbarGroup) {
        this.rootView = rootView;
        this.cdlStatusBarScrim = cdlStatusBarScrim;
        this.cdlStatusBarScrimGroup = cdlStatusBarScrimGroup;
        this.cgmControlchatDivider = cgmControlchatDivider;
        this.cgmControlchatImage = cgmControlchatImage;
        this.cgmControlchatLayout = cgmControlchatLayout;
        this.cgmControlchatText = cgmControlchatText;
        this.cgmControlstateSwitch = cgmControlstateSwitch;
        this.cgmLeavechatDivider = cgmLeavechatDivider;
        this.cgmLeavechatImage = cgmLeavechatImage;
        this.cgmLeavechatLayout = cgmLeavechatLayout;
        this.cgmLeavechatText = cgmLeavechatText;
        this.cgmMembersArrow = cgmMembersArrow;
        this.cgmMembersImage = cgmMembersImage;
        this.cgmMembersLayout = cgmMembersLayout;
        this.cgmMembersText = cgmMembersText;
        this.cgmRenamechatArrow = cgmRenamechatArrow;
        this.cgmRenamechatDivider = cgmRenamechatDivider;
        this.cgmRenamechatImage = cgmRenamechatImage;
        this.cgmRenamechatLayout = cgmRenamechatLayout;
        this.cgmRenamechatText = cgmRenamechatText;
        this.chmControlstateVproBadge = chmControlstateVproBadge;
        this.conversationHotlineMenuRef = conversationHotlineMenuRef;
        this.rootIdV2 = rootIdV2;
        this.toolbarGroup = toolbarGroup;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no layout parameters from a parent and is attached
     * nowhere; the caller adds it to a view tree itself.
     */
    @NonNull
    public static ConversationGroupMenuBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToParent true requires a non-null parent, since addView is then called on it directly.
     */
    @NonNull
    public static ConversationGroupMenuBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                       boolean attachToParent) {
        // attachToRoot is false so the inflater returns the layout's own root rather than parent,
        // which bind needs; a non-null parent still supplies layout parameters, and the add
        // happens separately only when asked.
        View root = inflater.inflate(R.layout.conversation_group_menu, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any attach, so a layout missing a required view throws only once the
        // root may already sit inside parent.
        return bind(root);
    }

    /**
     * Each lookup searches below rootView with ViewBindings.findChildViewById and its generic
     * result is cast to the local's declared type, so a view with a matching id but an
     * incompatible class throws ClassCastException instead of the missing-view error.
     */
    @NonNull
    public static ConversationGroupMenuBinding bind(@NonNull View rootView) {
        // Optional views may be absent; the first missing required view is reported below.
        View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_status_bar_scrim);
        View cdlStatusBarScrimGroup = ViewBindings.findChildViewById(rootView, R.id.cdl_status_bar_scrim_group);

        // id is set before each required lookup, so a break leaves it holding exactly the id that
        // failed; for example, if the divider is found but cgm_controlchat_image is not, id ends
        // at R.id.cgm_controlchat_image.
        int id = R.id.cgm_controlchat_divider;
        // Any break skips the constructor call and falls through to the throw after this block;
        // because checks run in this order, only the earliest of several missing views is
        // reported.
        missingId: {
            View cgmControlchatDivider = ViewBindings.findChildViewById(rootView, id);
            if (cgmControlchatDivider == null) {
                break missingId;
            }

            id = R.id.cgm_controlchat_image;
            ImageView cgmControlchatImage = ViewBindings.findChildViewById(rootView,
                    id);
            if (cgmControlchatImage == null) {
                break missingId;
            }

            id = R.id.cgm_controlchat_layout;
            RelativeLayout cgmControlchatLayout = ViewBindings.findChildViewById(rootView, id);
            if (cgmControlchatLayout == null) {
                break missingId;
            }

            id = R.id.cgm_controlchat_text;
            TextView cgmControlchatText = ViewBindings.findChildViewById(rootView, id);
            if (cgmControlchatText == null) {
                break missingId;
            }

            id = R.id.cgm_controlstate_switch;
            SwitchCompat cgmControlstateSwitch = ViewBindings.findChildViewById(rootView, id);
            if (cgmControlstateSwitch == null) {
                break missingId;
            }

            id = R.id.cgm_leavechat_divider;
            View cgmLeavechatDivider = ViewBindings.findChildViewById(rootView, id);
            if (cgmLeavechatDivider == null) {
                break missingId;
            }

            id = R.id.cgm_leavechat_image;
            ImageView cgmLeavechatImage = ViewBindings.findChildViewById(rootView,
                    id);
            if (cgmLeavechatImage == null) {
                break missingId;
            }

            id = R.id.cgm_leavechat_layout;
            RelativeLayout cgmLeavechatLayout = ViewBindings.findChildViewById(rootView, id);
            if (cgmLeavechatLayout == null) {
                break missingId;
            }

            id = R.id.cgm_leavechat_text;
            TextView cgmLeavechatText = ViewBindings.findChildViewById(rootView, id);
            if (cgmLeavechatText == null) {
                break missingId;
            }

            id = R.id.cgm_members_arrow;
            ImageView cgmMembersArrow = ViewBindings.findChildViewById(rootView,
                    id);
            if (cgmMembersArrow == null) {
                break missingId;
            }

            id = R.id.cgm_members_image;
            ImageView cgmMembersImage = ViewBindings.findChildViewById(rootView,
                    id);
            if (cgmMembersImage == null) {
                break missingId;
            }

            id = R.id.cgm_members_layout;
            RelativeLayout cgmMembersLayout = ViewBindings.findChildViewById(rootView, id);
            if (cgmMembersLayout == null) {
                break missingId;
            }

            id = R.id.cgm_members_text;
            TextView cgmMembersText = ViewBindings.findChildViewById(rootView, id);
            if (cgmMembersText == null) {
                break missingId;
            }

            id = R.id.cgm_renamechat_arrow;
            ImageView cgmRenamechatArrow = ViewBindings.findChildViewById(rootView,
                    id);
            if (cgmRenamechatArrow == null) {
                break missingId;
            }

            id = R.id.cgm_renamechat_divider;
            View cgmRenamechatDivider = ViewBindings.findChildViewById(rootView, id);
            if (cgmRenamechatDivider == null) {
                break missingId;
            }

            id = R.id.cgm_renamechat_image;
            ImageView cgmRenamechatImage = ViewBindings.findChildViewById(rootView,
                    id);
            if (cgmRenamechatImage == null) {
                break missingId;
            }

            id = R.id.cgm_renamechat_layout;
            RelativeLayout cgmRenamechatLayout = ViewBindings.findChildViewById(rootView, id);
            if (cgmRenamechatLayout == null) {
                break missingId;
            }

            id = R.id.cgm_renamechat_text;
            TextView cgmRenamechatText = ViewBindings.findChildViewById(rootView, id);
            if (cgmRenamechatText == null) {
                break missingId;
            }

            id = R.id.chm_controlstate_vpro_badge;
            ImageView chmControlstateVproBadge = ViewBindings.findChildViewById(rootView,
                    id);
            if (chmControlstateVproBadge == null) {
                break missingId;
            }

            id = R.id.conversation_hotline_menu_ref;
            View conversationHotlineMenuRef = ViewBindings.findChildViewById(rootView, id);
            if (conversationHotlineMenuRef == null) {
                break missingId;
            }
            // Binding the child runs the hotline menu's own required checks, and a failure there
            // throws that binding's NullPointerException naming an id from its layout, which
            // passes straight out of this method uncaught.
            ConversationHotlineMenuBinding binding_conversationHotlineMenuRef = ConversationHotlineMenuBinding.bind(conversationHotlineMenuRef);

            // The cast comes only after all required lookups succeed, so a root that is not a
            // RelativeLayout throws ClassCastException here rather than a missing-view error.
            RelativeLayout rootIdV2 = (RelativeLayout) rootView;

            // No id update or null check: toolbar_group is optional and a null result goes
            // straight into the nullable field.
            Toolbar toolbarGroup = ViewBindings.findChildViewById(rootView, R.id.toolbar_group);

            return new ConversationGroupMenuBinding((RelativeLayout) rootView, cdlStatusBarScrim, cdlStatusBarScrimGroup, cgmControlchatDivider,
                    cgmControlchatImage, cgmControlchatLayout, cgmControlchatText, cgmControlstateSwitch,
                    cgmLeavechatDivider, cgmLeavechatImage, cgmLeavechatLayout, cgmLeavechatText,
                    cgmMembersArrow, cgmMembersImage, cgmMembersLayout, cgmMembersText,
                    cgmRenamechatArrow, cgmRenamechatDivider, cgmRenamechatImage, cgmRenamechatLayout,
                    cgmRenamechatText, chmControlstateVproBadge, binding_conversationHotlineMenuRef,
                    rootIdV2, toolbarGroup);
        }
        // id is the first required view found missing. getResourceName gives its full name, for
        // example com.norvibex.lanvodex:id/cgm_members_text.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
