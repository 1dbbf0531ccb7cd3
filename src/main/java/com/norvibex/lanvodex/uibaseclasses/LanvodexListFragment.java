/*
 * Abstract ListFragment base whose onDestroy only delegates upward.
 */
package com.norvibex.lanvodex.uibaseclasses;

import androidx.fragment.app.ListFragment;

public abstract class LanvodexListFragment extends ListFragment
{
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

}
