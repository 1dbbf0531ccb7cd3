/*
 * Stores a test switch in its own preferences file; when it is set to false, Configs acts as if
 * the device had no user account. Until something sets it, it reads true, so the real device
 * lookups run.
 */
package com.talvivel.android.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvivel.android.TalvivelService;

public class Simulate {

	public static void setHasUserAccount(boolean hasUserAccount){
		SharedPreferences _sharedPreferences = TalvivelService.getInstance().getContext().getSharedPreferences("come.talvivel.android.SIMULATE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _sharedPreferences.edit();
		editor.putBoolean("hasUserAccount", hasUserAccount);
		editor.commit();
	}
	
	public static boolean getHasUserAccount(){
		SharedPreferences _sharedPreferences = TalvivelService.getInstance().getContext().getSharedPreferences("come.talvivel.android.SIMULATE", Context.MODE_PRIVATE);
		return _sharedPreferences.getBoolean("hasUserAccount", true);
	}
	
}
