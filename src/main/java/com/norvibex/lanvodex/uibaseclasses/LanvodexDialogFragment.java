/*
 * Dialog fragment base class whose onDestroy only calls the superclass.
 */
package com.norvibex.lanvodex.uibaseclasses;

import androidx.fragment.app.DialogFragment;

public class LanvodexDialogFragment extends DialogFragment
{
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

}
