/*
 * Shows a titled list of instruction rows for the current tutorial page. The row whose index
 * equals the current page is white, the others are grey, and rows before it show a checked mark
 * through the selected state. onCreateView builds the rows once from INSTR_TEXT, using the page it
 * reads from the notifier. doRefreshPage restyles those same rows in place when the host reports a
 * new page. Because isRefreshable returns true, the host calls doRefreshPage instead of replacing
 * the fragment.
 */
package com.norvibex.lanvodex.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvibex.lanvodex.R;

public class SendVoxInstrFragment extends TutorialFragment {

	private static final int INSTR_TEXT[] = {
		R.string.tutorial_sendvox_instr1,
		R.string.tutorial_sendvox_instr2		
	};
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tutorial_instrview, container, false);
        
        ViewGroup vg = (ViewGroup)v.findViewById(R.id.tutorial_instr_layout);
        TextView t = (TextView)v.findViewById(R.id.tutorial_instr_label);
        
        t.setText(R.string.tutorial_sendvox_title);
        // mNotifier is assigned in TutorialFragment.onCreate or through setStateChangeNotifier, so
        // it is set before the view is built.
        int sel = mNotifier.getCurrentPage();
        
        for (int i=0; i<INSTR_TEXT.length; i++) {
            // The row is inflated with no parent, so attributes on the row's root that depend on
            // its parent are not applied before addView.
            View ll= inflater.inflate(R.layout.tutorial_instr_cell, null);
        	
            TextView t2 = (TextView)ll.findViewById(R.id.tutorial_instr_text);
        	t2.setText(INSTR_TEXT[i]);
        	
        	if (i == sel)
        		t2.setTextColor(getActivity().getResources().getColor(R.color.white));
        	else        		
        		t2.setTextColor(getActivity().getResources().getColor(R.color.lanvodex_medium_grey));
        	
        	vg.addView(ll);
            
            ImageView img = (ImageView)ll.findViewById(R.id.tutorial_instr_check);
            // For example, when sel is 1, row 0 is checked and grey, and row 1 is white and
            // unchecked.
            img.setSelected(i<sel);
        }
        
        return v; 
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}	
	
	@Override
	public void doRefreshPage(int pageNum) {
				
        for (int i=0; i<INSTR_TEXT.length; i++) {
            ViewGroup vg = (ViewGroup)getView().findViewById(R.id.tutorial_instr_layout);
            // Row i is read at child index i+1, so this relies on the container holding exactly
            // one view ahead of the rows that onCreateView added.
            View ll= vg.getChildAt(i+1);
            
            TextView t2 = (TextView)ll.findViewById(R.id.tutorial_instr_text);
        	
        	if (i == pageNum)
        		t2.setTextColor(getActivity().getResources().getColor(R.color.white));
        	else        		
        		t2.setTextColor(getActivity().getResources().getColor(R.color.lanvodex_medium_grey));
        	
            
            ImageView img = (ImageView)ll.findViewById(R.id.tutorial_instr_check);
            img.setSelected(i<pageNum);
        }
	}	
	
	@Override
	public boolean isRefreshable() {
		return true;
	}
	
}
