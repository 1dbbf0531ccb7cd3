/*
 * Binds the log_capture layout, giving typed access to its capture button and exposing the
 * RelativeLayout root twice, as getRoot() and as rootId. Inflation routes through bind, which
 * fails with NullPointerException when the button is absent.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class LogCaptureBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final Button captureButton;

    /**
     * This is the same object that getRoot returns, since bind fills both from one cast of the
     * root.
     */
    @NonNull
    public final RelativeLayout rootId;

    private LogCaptureBinding(@NonNull RelativeLayout rootView, @NonNull Button captureButton,
            @NonNull RelativeLayout rootId) {
        this.rootView = rootView;
        this.captureButton = captureButton;
        this.rootId = rootId;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LogCaptureBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * With attachToParent false, parent may be null; with true it must be non-null, since addView
     * is called on it.
     */
    @NonNull
    public static LogCaptureBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.log_capture, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LogCaptureBinding bind(@NonNull View rootView) {
        // The button is the only looked-up view, so it is the only ID that can appear in the
        // missing-view message.
        Button _captureButton = ViewBindings.findChildViewById(rootView, R.id.capture_button);
        if (_captureButton == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(rootView.getResources().getResourceName(R.id.capture_button)));
        }
        RelativeLayout _rootId = (RelativeLayout) rootView;

        return new LogCaptureBinding((RelativeLayout) rootView, _captureButton,
                _rootId);
    }
}
