/*
 * Abstract pager adapter. Subclasses choose which TAB entries appear, and in what order, through
 * getTabs. Each page is a new instance of the tab's fragment class, given a bundle that holds
 * message_id. Page titles come from the tab's string resource through the application context.
 * getItem, getCount and getPageTitle each call getTabs, so it should return the same array every
 * time.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;

abstract public class MessageDetailReceiptsPagerAdapter extends FragmentPagerAdapter {
    protected final String messageId;

    public MessageDetailReceiptsPagerAdapter(FragmentManager fm, String messageId) {
        super(fm);
        this.messageId = messageId;
    }

    @Override
    public Fragment getItem(int position) {
        // position indexes getTabs() directly; a value outside the array throws.
        TAB tab = getTabs()[position];
        Fragment fragment = null;
        try {
            // newInstance needs a public no-argument constructor; when it fails, the exception is
            // swallowed and getItem returns null.
            fragment = tab.fragmentClass.newInstance();
            fragment.setArguments(getBundle());
        } catch (Exception e) {
            // the fragment is returned as far as it could be created
        }

        return fragment;
    }

    @NonNull
    private Bundle getBundle() {
        Bundle bundle = new Bundle();
        // Each page gets its own bundle; a null messageId is stored as a null value.
        bundle.putString("message_id", messageId);
        return bundle;
    }

    @Override
    public int getCount() {
        return getTabs().length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        TAB tab = getTabs()[position];
        Context context = LanvodexApplication.getContext();
        return context.getString(tab.titleResourceId);
    }


    protected abstract TAB[] getTabs();

    /**
     * Each entry pairs the fragment class shown on its page with the string resource used as the
     * page title.
     */
    protected enum TAB {
        READ_BY(MessageDetailsReadReceiptsFragment.class, R.string.vox_detail_read_by),
        LIKES(MessageDetailsLikesFragment.class, R.string.vox_detail_likes),
        FORWARDED_TO(MessageDetailsForwardedToFragment.class, R.string.revox_to);

        Class<? extends Fragment> fragmentClass;
        int titleResourceId;

        TAB(Class<? extends Fragment> fragmentClass, int titleResourceId) {
            this.fragmentClass = fragmentClass;
            this.titleResourceId = titleResourceId;
        }
    }
}
