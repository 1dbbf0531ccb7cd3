package com.norvibex.lanvodex.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norvibex.lanvodex.R;

/**
 * First tutorial page: a welcome text and a button that ends the welcome section.
 */
public class WelcomeFragment extends TutorialFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tutorial_buttonview, container, false);

        TextView title = (TextView)v.findViewById(R.id.tutorial_title_text);
        title.setText(R.string.tutorial_welcome_title);

        TextView desc = (TextView)v.findViewById(R.id.tutorial_desc_text);
        desc.setText(R.string.tutorial_welcome_desc);

        Button b = (Button) v.findViewById(R.id.tutorial_btn);
        b.setText(R.string.tutorial_go_to_lanvodex);
        b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mNotifier.onSectionEnd();
			}
		});

        return v;
	}

	@Override
	public void doRefreshPage(int pageNum) {

	}

	/**
	 * The page has no per-page state, so the host replaces it on a page change.
	 */
	@Override
	public boolean isRefreshable() {
		return false;
	}
}
