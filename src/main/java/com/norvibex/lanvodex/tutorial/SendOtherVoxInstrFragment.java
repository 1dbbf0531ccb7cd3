/*
 * Builds an instruction list under the other-vox title with one cell per INSTR_TEXT entry,
 * currently a single entry. The row equal to the current page is white, the others are grey, and
 * rows before it are checked. Unlike the create-chat list, the page index is used directly as the
 * row. doRefreshPage recolours the existing cells for a new page without rebuilding them.
 */
package com.norvibex.lanvodex.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvibex.lanvodex.R;

public class SendOtherVoxInstrFragment extends TutorialFragment {

    /**
     * Each entry is a string resource ID shown as one row; the row count in both onCreateView and
     * doRefreshPage comes from this length.
     */
    private static final int INSTR_TEXT[] = {
        R.string.tutorial_othervox_instr1 };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        // Inflate the layout containing a title and body text.
        View v = inflater.inflate(R.layout.tutorial_instrview, container, false);
        
        // Add the text to the container.
        ViewGroup ll = (ViewGroup)v.findViewById(R.id.tutorial_instr_layout);
        TextView t = (TextView)v.findViewById(R.id.tutorial_instr_label);
        t.setText(R.string.tutorial_othervox_title);
        int currentPage = mNotifier.getCurrentPage();
        
        for(int i = 0; i < INSTR_TEXT.length; i++) {
            View current = inflater.inflate(R.layout.tutorial_instr_cell, null);
            TextView tt = (TextView)current.findViewById(R.id.tutorial_instr_text);
            tt.setText(INSTR_TEXT[i]);
            // With one entry, page 0 highlights it, and any higher page leaves it grey and
            // checked.
            if( i == currentPage){
            	tt.setTextColor( getActivity().getResources().getColor(R.color.white));
            }else{
            	 tt.setTextColor( getActivity().getResources().getColor(R.color.lanvodex_medium_grey));
            }
            ll.addView(current);
    
            // Bullet list uses positional check.
            ImageView iv = (ImageView)current.findViewById(R.id.tutorial_instr_check);
            iv.setSelected(i < currentPage);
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
	public void doRefreshPage(int toPage)
	{
		int max  = INSTR_TEXT.length;
		for(int i = 0; i < max ; i++)
		{
			ViewGroup ll = getView().findViewById(R.id.tutorial_instr_layout);
			// Offset by one to skip the child that precedes the appended cells in
			// tutorial_instr_layout. getView must be non-null, so this only runs correctly while
			// the fragment's view exists.
			View current = ll.getChildAt(i+1);
            TextView tt = (TextView)current.findViewById(R.id.tutorial_instr_text);
            if( i == toPage)
            {
            	tt.setTextColor( getActivity().getResources().getColor(R.color.white));
            }
            else
            {
            	 tt.setTextColor( getActivity().getResources().getColor(R.color.lanvodex_medium_grey));
            }
            // Bullet list uses positional check.
            ImageView iv = (ImageView)current.findViewById(R.id.tutorial_instr_check);
            iv.setSelected(i < toPage);
		}
	}

	@Override
	public boolean isRefreshable()
	{
		return true;
	}


    
}
