/*
 * Friends-list adapter for picking contacts. Each row shows its checkbox and hides its options
 * control, and binding ticks the checkbox when the fragment's selected set contains the row's user
 * id.
 */
package com.norvibex.lanvodex.contacts;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

class RevoxContactsListAdapter extends FriendsListSimpleAdapter {

	private RevoxFriendsListFragment fragment;
	
	RevoxContactsListAdapter(RevoxFriendsListFragment fragment,
			List<?> data, int contactsRetrievalType, int resource, String[] from, int[] to) {
		super(fragment, data, contactsRetrievalType, resource, from, to);
		
		this.fragment = fragment;
	}
	
	@Override
    protected View newView(ViewGroup parent) {
        View view = super.newView(parent);
        FriendsListViewHolder holder = (FriendsListViewHolder) view.getTag();
        
        //change the checkbox visibility here
        holder.chkBox.setVisibility(View.VISIBLE);
        holder.options.setVisibility(View.GONE);
        
        return view;
    }

	@Override
	protected void bindView(View view, int position) {
		super.bindView(view, position);
		FriendsListViewHolder holder = (FriendsListViewHolder) view.getTag();
		
		// The checked state is read from the fragment on every bind, because a recycled row still
		// carries the previous row's state.
		holder.chkBox.setChecked(fragment.selectedSetContains(holder.userId));
		// super.bindView hides the checkbox of a row without a user id; a recycled row shows it again.
		if (holder.userId != null) {
			holder.chkBox.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void unbindFragment() {
		// The fragment reference is dropped after the base class unbinds. bindView dereferences
		// it, so no binding may happen afterwards.
		super.unbindFragment();
		fragment = null;
	}

}
