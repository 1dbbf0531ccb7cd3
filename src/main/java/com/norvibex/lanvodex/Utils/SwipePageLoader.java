package com.norvibex.lanvodex.Utils;

import android.view.View;
import android.widget.ScrollView;

import uk.co.jasonfry.android.tools.ui.SwipeView;

public class SwipePageLoader implements SwipeView.OnPageChangedListener {

	private SwipeView mSwipeView;
	private SwipePageInflater mInflater;

	public interface SwipePageInflater {
		public View inflatePage(int page);
	}

	/**
	 * Every direct child of the container must be a ScrollView, or the casts here and in
	 * onPageChanged throw.
	 */
	public SwipePageLoader(SwipeView swipeView, SwipePageInflater inflater) {
		mSwipeView = swipeView;
		mInflater = inflater;

		int numberOfPageToInflate = mSwipeView.getChildContainer()
				.getChildCount();

		// populate the initial 2 - views
		// note: this class forces you to use a container view that only
		// holds ScrollViews as direct children
		if (numberOfPageToInflate >= 1) {
			((ScrollView) mSwipeView.getChildContainer().getChildAt(0))
					.addView(mInflater.inflatePage(0));
		}

		if (numberOfPageToInflate >= 2) {
			((ScrollView) mSwipeView.getChildContainer().getChildAt(1))
					.addView(mInflater.inflatePage(1));
		}
	}

	@Override
	public void onPageChanged(int oldPage, int newPage) {

		// do we actually need to do anything?
		if (oldPage == newPage) {
			return;
		}

		// An adjacent move only loads the page beyond the new one and clears the page two behind,
		// so pages newPage-1 to newPage+1 stay filled.
		if (Math.abs(newPage - oldPage) <= 1) {

			if (newPage > oldPage) {
				// we are moving forward AND the difference between the old and
				// new is exactly 1

				// so inflate the view in swipeView to the right
				//
				// inflate ((newPage -1) + 2)
				if (newPage + 1 < mSwipeView.getPageCount()) {
					((ScrollView) mSwipeView.getChildContainer().getChildAt(
							newPage + 1)).addView(mInflater
							.inflatePage(newPage + 1));
				}

				// get rid of the page that is 2 before the newPage
				if (oldPage - 1 >= 0) {
					((ScrollView) mSwipeView.getChildContainer().getChildAt(
							oldPage - 1)).removeAllViews();
				}

			} else {
				// we are moving backward AND the difference between the old and
				// new is INDEED exactly 1

				// so inflate the view in swipeView to the left
				//
				// inflate view at (newPage -1)
				if (newPage - 1 >= 0) {
					((ScrollView) mSwipeView.getChildContainer().getChildAt(
							newPage - 1)).addView(mInflater
							.inflatePage(newPage - 1));
				}

				// get rid of the one that is now 2 ahead [oldPage + 1]
				if (oldPage + 1 < mSwipeView.getPageCount()) {
					((ScrollView) mSwipeView.getChildContainer().getChildAt(
							oldPage + 1)).removeAllViews();
				}
			}

		} else {
			// we have tunneled across several pages quickly..

			int increment = newPage > oldPage ? 1 : -1;

			// The first clear skips the page behind oldPage when that index falls outside the page
			// range.
			int startIndex = oldPage;
			int rightIndex = newPage;

			// get rid of previous child if it is within legal bounds
			if ((startIndex - increment) >= 0
					&& (startIndex - increment) < (mSwipeView.getPageCount())) {
				((ScrollView) mSwipeView.getChildContainer().getChildAt(
						startIndex - increment)).removeAllViews();
			}

			// Clears pages from oldPage towards newPage while rightIndex walks back from newPage,
			// filling only newPage and the page before it. For example, 0 to 4 clears 0, 1 and 2
			// and fills 4 and 3.
			while (startIndex != newPage && (startIndex + increment) != newPage) {

				((ScrollView) mSwipeView.getChildContainer()
						.getChildAt(startIndex)).removeAllViews();

				if (rightIndex == newPage
						|| rightIndex == newPage - increment) {

					((ScrollView) mSwipeView.getChildContainer().getChildAt(
							rightIndex)).addView(mInflater
							.inflatePage(rightIndex));
				}

				startIndex += increment;
				rightIndex -= increment;
			}

			// following the above inflation event, we now need to add the next
			// page (if legal)

			if (newPage + increment >= 0
					&& newPage + increment < mSwipeView.getPageCount()) {
				((ScrollView) mSwipeView.getChildContainer().getChildAt(
						newPage + increment)).addView(mInflater
						.inflatePage(newPage + increment));
			}

		}

	}
}
