/*
 * Loads the phone contact list in a loader. loadInBackground only starts
 * ContactsController.fetchPhoneContactList with a callback, and the callback posts its result to
 * the main thread for deliverResult. Between onStartLoading and onStopLoading, a content observer
 * on the profile URI forces a new load on each change.
 */
package com.norvibex.lanvodex.contacts;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import androidx.loader.content.AsyncTaskLoader;

import com.norvibex.lanvodex.ConversationDetailList.MessageContentProvider;
import com.norvibex.lanvodex.Utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

class MatchedContactsListLoader extends AsyncTaskLoader<MatchedContactsListLoader.MatchedContactListInfo>
{
    /**
     * initData copies the collection into a new list, and onEmptyResults delivers an empty object
     * rather than null.
     */
    private ContactsController.ContactsRetrievalCallback callback = new ContactsController.ContactsRetrievalCallback() {
        @Override
        public void initData(Collection<?> data, Map<String, Integer> alphaIndexerMap) {
            MatchedContactListInfo info = new MatchedContactListInfo();
            info.data = new ArrayList<>(data);
            info.alphaIndexerMap = alphaIndexerMap;
            safeDeliverResult(info);
        }
        @Override
        public void onEmptyResults() {
            safeDeliverResult(getEmptyResultsObject());
        }
    };

    private ProfileContentObserver profileContentObserver;

    class ProfileContentObserver extends ContentObserver
    {
        public ProfileContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            forceLoad();
        }
    }

    MatchedContactsListLoader(Context context)
    {
        super(context);
        // The main handler makes onChange, and so forceLoad, run on the main thread.
        profileContentObserver = new ProfileContentObserver(Utils.getMainHandler());
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // notifyForDescendants is false, so only changes to this exact URI trigger a reload; a
        // load is also forced at every start.
        getContext().getContentResolver().registerContentObserver(MessageContentProvider.CONTENT_PROFILE_URI, false, profileContentObserver);
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        // Unregistering on stop means profile changes while stopped trigger no loads.
        getContext().getContentResolver().unregisterContentObserver(profileContentObserver);
    }

    @Override
    public MatchedContactListInfo loadInBackground() {
        ContactsController.getInstance().fetchPhoneContactList(callback);
        // The result travels through the callback, not through this return value.
        return null;
    }

    private void safeDeliverResult(final MatchedContactListInfo data) {
        // deliverResult must run on the main thread, while the callback may fire on the background
        // thread.
        Utils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                MatchedContactsListLoader.this.deliverResult(data);
            }
        });
    }

    /**
     * Gives an empty list and an immutable empty map, so receivers get non-null fields.
     */
    private static MatchedContactListInfo getEmptyResultsObject() {
        MatchedContactListInfo emptyData = new MatchedContactListInfo();
        emptyData.data = new ArrayList<>(0);
        emptyData.alphaIndexerMap = Collections.emptyMap();
        return emptyData;
    }

    final static class MatchedContactListInfo
    {
        Collection<?> data;
        Map<String,Integer>alphaIndexerMap;
    }
}
