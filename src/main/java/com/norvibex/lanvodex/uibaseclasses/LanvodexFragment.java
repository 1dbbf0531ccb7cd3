/*
 * Abstract fragment base whose onDestroy only delegates to Fragment.
 */
package com.norvibex.lanvodex.uibaseclasses;

import androidx.fragment.app.Fragment;

public abstract class LanvodexFragment extends Fragment
{
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

}
