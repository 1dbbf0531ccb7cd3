/*
 * Shows the vox tutorial layout for the image set chosen by the current page. It fills the
 * outgoing, incoming and cylon images only when their resource IDs are positive and hides them
 * otherwise. Tapping a shown cylon image ends the section through mNotifier. Nothing changes after
 * creation, so doRefreshPage does nothing and isRefreshable returns false.
 */
package com.norvibex.lanvodex.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norvibex.lanvodex.R;

public class SendOtherVoxImageFragment extends TutorialFragment {

    /**
     * Each constant bundles three drawable IDs for one page; a value of zero or less means that
     * view stays hidden.
     */
    private enum INSTR_IMAGES {
        VOX_INTRO(0, 0, 0);
        
        INSTR_IMAGES(int outResId, int inResId, int cylonResId) {
            this.outResId = outResId;
            this.inResId = inResId;
            this.cylonResId = cylonResId;
        }
        public int outResId, inResId, cylonResId;
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        // Inflate the layout containing a title and body text.
        View v = inflater.inflate(R.layout.tutorial_voxview, container, false);
        // Unlike SendVoxImageFragment there is no clamp, so the current page must be 0, the index
        // of the only constant.
        final INSTR_IMAGES img = INSTR_IMAGES.values()[mNotifier.getCurrentPage()];
        
        ImageView imgView = (ImageView)v.findViewById(R.id.tutorial_outgoing_image);
        if(img.outResId > 0) {
            imgView.setImageResource(img.outResId);
            imgView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the hidden view's space in the layout.
            imgView.setVisibility(View.INVISIBLE);
        }
        
        imgView = (ImageView)v.findViewById(R.id.tutorial_incoming_image);
        if(img.inResId > 0) {
            imgView.setImageResource(img.inResId);
            imgView.setVisibility(View.VISIBLE);
        } else {
            imgView.setVisibility(View.INVISIBLE);
        }
        
        imgView = (ImageView)v.findViewById(R.id.tutorial_cylon);
        if(img.cylonResId > 0) {
            imgView.setImageResource(img.cylonResId);
            imgView.setVisibility(View.VISIBLE);
            imgView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Ends the whole section rather than advancing a single page.
                    mNotifier.onSectionEnd();
                }
            });
        } else {
            imgView.setVisibility(View.INVISIBLE);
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
		
	}

	@Override
	public boolean isRefreshable()
	{
		return false;
	}

}
