/*
 * Loads a single Profile by user id asynchronously. Each onStartLoading call asks
 * ProfilesController for the profile, and the callback passes the result to safeDeliverResult.
 */
package com.norvibex.lanvodex.Profile;

import android.content.Context;

import com.norvibex.lanvodex.Utils.BaseNormalLoader;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;

public class SingleProfileLoader extends BaseNormalLoader<Profile>
{
    private final String userId;

    public SingleProfileLoader(Context context, String userId)
    {
        super(context);
        this.userId = userId;
    }

    @Override
    protected void onStartLoading()
    {
        super.onStartLoading();
        // A new request is issued on every start of loading, and its result is delivered only when
        // the controller invokes the callback.
        ProfilesController.getInstance().getProfileForUserId(
                userId, true, new UserProfileReadyRunnable());
    }

    private class UserProfileReadyRunnable implements ProfilesController.ProfileReadyRunnable
    {
        @Override
        public void run(Profile profile)
        {
            safeDeliverResult(profile);
        }
    }
}
