/*
 * Loader that asks ProfilesController for a user's profile when loading starts and delivers true
 * once the profile callback runs. The profile passed to the callback is never inspected, so this
 * loader's result is always true.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import android.content.Context;

import com.norvibex.lanvodex.Utils.BaseNormalLoader;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;

public class FetchProfileLoader extends BaseNormalLoader<Boolean> {
    /**
     * Protected so the force-fetch subclass can request the same user.
     */
    protected final String userId;

    public FetchProfileLoader(Context context, String userId) {
        super(context);
        this.userId = userId;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        ProfilesController.getInstance().getProfileForUserId(userId, true, new FetchProfileRunnable());
    }

    protected final class FetchProfileRunnable implements ProfilesController.ProfileReadyRunnable  {

        public FetchProfileRunnable() {
        }

        @Override
        public void run(Profile profile) {
            safeDeliverResult(true);
        }
    }

}
