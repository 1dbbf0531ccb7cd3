/*
 * Customizes the shared friends-list row adapter for the contacts screen. Each row hides its
 * checkbox and shows an options button, and the profile picture gets the fragment's click
 * listener. Tapping options opens an OptionsDialogFragment that carries the row's user id and team
 * flag and reports back to the fragment. The adapter keeps a reference to the fragment until
 * unbindFragment clears it, and the click handlers read the fragment from that reference when they
 * run.
 */
package com.norvibex.lanvodex.contacts;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 *
 *
 * Description:  The LanvodexContactsViewAdapter class.
 *
 */
class LanvodexContactsViewAdapter extends FriendsListSimpleAdapter
{
    // ===========================================================
	// Fields
	// ===========================================================

    private LanvodexContactsListFragment fragment;

    // ===========================================================
    // Constructors
    // ===========================================================

    LanvodexContactsViewAdapter(LanvodexContactsListFragment fragment, List<?> data, int contactsRetrievalType, int resource,
                             String[] from, int[] to)
    {
		super(fragment, data, contactsRetrievalType, resource, from, to);
        this.fragment = fragment;
	}

    /**
     * Runs once per new row view, after the superclass has built it and stored its
     * FriendsListViewHolder as the view tag, so the cast on the next line depends on the
     * superclass having set that tag.
     */
    @Override
    protected View newView(ViewGroup parent)
    {
        View view = super.newView(parent);
        FriendsListSimpleAdapter.FriendsListViewHolder viewHolder = (FriendsListSimpleAdapter.FriendsListViewHolder)view.getTag();
        viewHolder.chkBox.setVisibility(View.GONE);
        viewHolder.options.setVisibility(View.VISIBLE);
        // The holder is stored on the options button itself so the shared click listener can tell
        // which row was tapped from the clicked view alone.
        viewHolder.options.setTag(viewHolder);
        viewHolder.options.setOnClickListener(optionsClickListener);
        return view;
    }

    /**
     * The profile picture listener is set again on every bind, after the superclass has filled the
     * holder for this position.
     */
    @Override
    protected void bindView(View view, int position)
    {
		super.bindView(view, position);
		FriendsListSimpleAdapter.FriendsListViewHolder viewHolder = (FriendsListSimpleAdapter.FriendsListViewHolder)view.getTag();
        viewHolder.profilePicture.setClickable(true);
        viewHolder.profilePicture.setOnClickListener(fragment.getProfilePicOnClickListener());
	}

    /**
     * Drops the fragment reference after the superclass unbinds, so the adapter no longer holds
     * the fragment.
     */
    @Override
    public void unbindFragment()
    {
        super.unbindFragment();
        fragment = null;
    }


    // ===========================================================
	// Private
	// ===========================================================

    private View.OnClickListener optionsClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The tag here is the holder placed on the options button in newView, so userId and
            // isTeam are those of the row last bound to that view.
            FriendsListSimpleAdapter.FriendsListViewHolder viewHolder = (FriendsListSimpleAdapter.FriendsListViewHolder)view.getTag();
            Bundle args = new Bundle();
            args.putString("lanvodex_id", viewHolder.userId);
            args.putBoolean("is_team", viewHolder.isTeam);
            OptionsDialogFragment optionsDialogFragment = new OptionsDialogFragment();
            optionsDialogFragment.setArguments(args);
            // The fragment is both the dialog's delegate and the source of the fragment manager,
            // so it must still be bound when the button is tapped.
            optionsDialogFragment.setOptionsDelegate(fragment);
            optionsDialogFragment.show(fragment.getActivity().getFragmentManager(), "options_dialog");
        }
    };
}
