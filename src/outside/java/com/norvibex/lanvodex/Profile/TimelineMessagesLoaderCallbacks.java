/*
 * Connects the profile activity to TimelineMessagesLoader: it creates the loader for the
 * activity's thread and hands each non-null cursor back to the activity. The activity is held
 * through a WeakReference, so these callbacks do not keep it alive.
 */
package com.norvibex.lanvodex.Profile;

import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.lang.ref.WeakReference;

final class TimelineMessagesLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

    private WeakReference<BaseProfileActivity> profileActivityRef;
    public TimelineMessagesLoaderCallbacks(BaseProfileActivity activity) {
        this.profileActivityRef = new WeakReference<>(activity);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        BaseProfileActivity activity = profileActivityRef.get();
        return new TimelineMessagesLoader(activity, activity.threadId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null) {
            BaseProfileActivity activity = profileActivityRef.get();
            if (activity != null) {
                // The first delivered cursor builds the timeline adapter, and later ones only
                // refresh it. A null cursor or a collected activity is ignored.
                if (activity.timelineAdapter == null) {
                    activity.initializeTimelineAdapter(activity.timeline, cursor);
                }
                else {
                    activity.refreshTimelineAdapter(cursor);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

}
