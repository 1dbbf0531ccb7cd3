/*
 * Gives typed access to the views of the activity_whats_new layout: the close button, the pager,
 * the pager indicator, the root coordinator and the bottom sheet, each held in a public final
 * field. Static factories either inflate that layout or attach to a view that is already inflated
 * from it. The overloads without a component pass DataBindingUtil's default component to their
 * deprecated twins, which hand R.layout.activity_whats_new to ViewDataBinding's inflateInternal or
 * bind. A subclass constructor finds the concrete views and passes them up through the protected
 * constructor, which fills the fields.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.norvibex.lanvodex.R;

public abstract class ActivityWhatsNewBinding extends ViewDataBinding {

    @NonNull
    public final ImageButton closeBtn;

    @NonNull
    public final ViewPager2 pager;

    @NonNull
    public final LinearLayout pagerIndicator;

    @NonNull
    public final CoordinatorLayout rootContainer;

    @NonNull
    public final ConstraintLayout whatsNewBottomSheet;

    /**
     * _bindingComponent, _root and _localFieldCount go straight to ViewDataBinding, and each view
     * argument is stored as given, so the subclass decides which found view fills which field.
     */
    protected ActivityWhatsNewBinding(Object _bindingComponent, View _root, int _localFieldCount,
            ImageButton closeBtn, ViewPager2 pager, LinearLayout pagerIndicator,
            CoordinatorLayout rootContainer, ConstraintLayout whatsNewBottomSheet) {
        super(_bindingComponent, _root, _localFieldCount);
        this.closeBtn = closeBtn;
        this.pager = pager;
        this.pagerIndicator = pagerIndicator;
        this.rootContainer = rootContainer;
        this.whatsNewBottomSheet = whatsNewBottomSheet;
    }

    @NonNull
    public static ActivityWhatsNewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ActivityWhatsNewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // The layout id fixed here is what ties this class to activity_whats_new, and
        // inflateInternal creates the binding for that layout.
        return ViewDataBinding.<ActivityWhatsNewBinding>inflateInternal(inflater, R.layout.activity_whats_new, root, attachToRoot, component);
    }

    @NonNull
    public static ActivityWhatsNewBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attachment, so the caller must place the root itself, for
        // example through an activity's setContentView.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ActivityWhatsNewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        return ViewDataBinding.<ActivityWhatsNewBinding>inflateInternal(inflater, R.layout.activity_whats_new, null, false, component);
    }

    public static ActivityWhatsNewBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ActivityWhatsNewBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast relies on the binding that bind returns for activity_whats_new being of this
        // type, so the view must come from that layout.
        return (ActivityWhatsNewBinding)bind(component, view, R.layout.activity_whats_new);
    }
}
