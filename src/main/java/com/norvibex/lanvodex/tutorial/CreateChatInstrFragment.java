/*
 * Builds an instruction list under the create-chat title with one cell per INSTR_TEXT entry. The
 * current step is white, the rest are grey, and earlier steps are marked as checked. The page
 * index from mNotifier is shifted down by one from page 2 onward, so two tutorial pages map onto a
 * single row. doRefreshPage repeats the same colouring on the already-built cells when the page
 * changes, which is why isRefreshable returns true.
 */
package com.norvibex.lanvodex.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvibex.lanvodex.R;

public class CreateChatInstrFragment extends TutorialFragment {

    private static final int INSTR_TEXT[] = null;
    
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
        t.setText(R.string.tutorial_createchat_title);
        
        // Example: pages 0, 1, 2 and 3 give rows 0, 1, 1 and 2, so pages 1 and 2 highlight the
        // same step.
        int relativeCurrentPage = mNotifier.getCurrentPage();
        if(relativeCurrentPage >= 2)
        {
        	relativeCurrentPage--;
        }
        
        
        for(int i = 0; i < INSTR_TEXT.length; i++) {
            
            // Inflated with no parent and added afterward; each new cell goes after any children
            // the layout already has.
            View current = inflater.inflate(R.layout.tutorial_instr_cell, null);
            TextView tt = (TextView)current.findViewById(R.id.tutorial_instr_text);
            if( i == relativeCurrentPage){
            	tt.setTextColor( getActivity().getResources().getColor(R.color.white));
            }else{
            	 tt.setTextColor( getActivity().getResources().getColor(R.color.lanvodex_medium_grey));
            }
            tt.setText(INSTR_TEXT[i]);
            ll.addView(current);
    
            // Bullet list uses positional check.
            ImageView iv = (ImageView)current.findViewById(R.id.tutorial_instr_check);
            // Selected state marks steps before the highlighted one; the current and later steps
            // stay unselected.
            iv.setSelected(i < relativeCurrentPage);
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
		// Same page-to-row shift as in onCreateView, so a refresh highlights the row a freshly
		// built view would.
		int relativeCurrentPage = toPage;
		if(relativeCurrentPage >= 2)
        {
			relativeCurrentPage--;
        }
		
		int max  = INSTR_TEXT.length;
		for(int i = 0; i < max ; i++)
		{
			ViewGroup ll = getView().findViewById(R.id.tutorial_instr_layout);
			// Child i+1 because the cells start after one existing child of the layout. This
			// relies on the layout holding exactly one child before the appended cells.
			View current = ll.getChildAt(i+1);
            TextView tt = (TextView)current.findViewById(R.id.tutorial_instr_text);
            if( i == relativeCurrentPage)
            {
            	tt.setTextColor( getActivity().getResources().getColor(R.color.white));
            }
            else
            {
            	 tt.setTextColor( getActivity().getResources().getColor(R.color.lanvodex_medium_grey));
            }
            // Bullet list uses positional check.
            ImageView iv = (ImageView)current.findViewById(R.id.tutorial_instr_check);
            iv.setSelected(i < relativeCurrentPage);
		}
	}

	@Override
	public boolean isRefreshable()
	{
		return true;
	}
    
}
