/*
 * Adapts a View click into a call on Listener, tagging it with the source id fixed at construction
 * so one Listener can serve several views and tell them apart by that id.
 */
package com.norvibex.lanvodex.generated.callback;

public final class OnClickListener implements android.view.View.OnClickListener {

    // fields
    final com.norvibex.lanvodex.generated.callback.OnClickListener.Listener mListener;
    final int mSourceId;

    // ctor
    public OnClickListener(com.norvibex.lanvodex.generated.callback.OnClickListener.Listener listener, int sourceId) {
        mListener = listener;
        mSourceId = sourceId;
    }


    // public

    public interface Listener {
        void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0);
    }


    @Override
    public void onClick(android.view.View callbackArg_0) {
        mListener._internalCallbackOnClick(mSourceId , callbackArg_0);
    }

}
