/*
 * Abstract base for RecyclerView row holders in the contacts package, supplying grey and orange
 * color values for subclasses. Both colors are resolved from app resources once, when the class is
 * first initialized, so the application context must already be available at that moment.
 */
package com.norvibex.lanvodex.contacts;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;

/**
 *
 *
 * Description:  The ViewHolder class.
 *
 */
abstract class ViewHolder extends RecyclerView.ViewHolder
{
	// ===========================================================
	// Constants
	// ===========================================================

    static final int COLOR_GREY = LanvodexApplication.getContext().getResources().getColor(R.color.lanvodex_grey);
    static final int COLOR_ORANGE = LanvodexApplication.getContext().getResources().getColor(R.color.lanvodex_orange);


	// ===========================================================
	// Constructors
	// ===========================================================

	public ViewHolder(View itemView)
	{
		super(itemView);
	}
}
