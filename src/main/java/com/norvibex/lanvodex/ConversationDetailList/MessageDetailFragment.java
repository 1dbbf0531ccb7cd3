/*
 * Builds the message detail screen from four child fragments: individual message, map, receipts
 * and action buttons. All four get the same argument bundle, which comes from saved state or else
 * from the activity's intent extras. onSaveInstanceState copies that bundle into the saved state,
 * so a recreated fragment hands the same arguments to any children it adds. Three public methods
 * show or hide the map and receipts children and resize the activity's
 * msg_detail_constraint_layout. The areFragmentsVisible field records whether those two children
 * are shown. Activity results are passed on to every child.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.uibaseclasses.LanvodexFragment;

import java.util.List;

public class MessageDetailFragment extends LanvodexFragment {
    /**
     * Starts true. It is reset from the map fragment's hidden state after a restore, set true by
     * adjustViewWhenTranscriptionDataAvailable, and flipped by toggleFragmentHeight.
     */
    private boolean areFragmentsVisible = true;
    private Bundle fragmentArgs;

    @Nullable
    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // With no inflater the fragment has no view.
        if (inflater == null) {
            return null;
        }

        return inflater.inflate(R.layout.message_detail_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The saved state holds the earlier arguments, because onSaveInstanceState copies
        // fragmentArgs into it. On first creation the intent extras are used instead.
        fragmentArgs = savedInstanceState;
        if (fragmentArgs == null) {
            fragmentArgs = requireActivity().getIntent().getExtras();
        }
        // New instances are built on every call but are only added when their tags are missing;
        // otherwise they are discarded.
        IndividualMessageFragment individualMessageFragment = new IndividualMessageFragment();
        individualMessageFragment.setArguments(fragmentArgs);

        MessageDetailMapFragment mapFragment = new MessageDetailMapFragment();
        mapFragment.setArguments(fragmentArgs);

        FragmentManager childfm = getChildFragmentManager();
        // The receipts child is checked by container id, separately from the other three, so it is
        // added at most once per container.
        Fragment existingFragment = childfm.findFragmentById(R.id.msg_detail_receiptsfragment);
        if (existingFragment == null) {
            MessageReceiptsFragment receiptsFragment = new MessageReceiptsFragment();
            receiptsFragment.setRetainInstance(false);
            receiptsFragment.setArguments(fragmentArgs);
            childfm.beginTransaction().add(R.id.msg_detail_receiptsfragment, receiptsFragment,
                    "MessageReceiptsFragment").commit();
        }

        MessageActionButtonsFragment actionButtonsFragment = new MessageActionButtonsFragment();
        actionButtonsFragment.setArguments(fragmentArgs);

        FragmentManager fragmentManager = getChildFragmentManager();
        // If the action buttons tag is missing, the message, map and action buttons children are
        // added together. If only the map tag is missing, the message and map children are added.
        // After a normal restore all tags are found and nothing is added.
        if (null == fragmentManager.findFragmentByTag("MessageActionButtonsFragment")) {
            fragmentManager.beginTransaction()
                    .add(R.id.msg_detail_msgfragment, individualMessageFragment, "IndividualMessageFragment")
                    .add(R.id.msg_detail_mapsfragment, mapFragment, "MessageDetailMapFragment")
                    .add(R.id.msg_detail_actionbuttons_fragment, actionButtonsFragment, "MessageActionButtonsFragment").commit();
        } else if (null == fragmentManager.findFragmentByTag("MessageDetailMapFragment")) {
            fragmentManager.beginTransaction()
                    .add(R.id.msg_detail_msgfragment, individualMessageFragment, "IndividualMessageFragment")
                    .add(R.id.msg_detail_mapsfragment, mapFragment, "MessageDetailMapFragment").commit();
        }
        // commit is asynchronous, so a map fragment added just above is not yet found here and the
        // flag stays true. Only a restored map fragment updates it.
        Fragment restoredMapFragment = fragmentManager.findFragmentByTag("MessageDetailMapFragment");
        if (restoredMapFragment != null) {
            areFragmentsVisible = !restoredMapFragment.isHidden();
        }

    }

    public void adjustViewWhenTranscriptionDataAvailable() {
        // Get references to the map and receipts fragments
        Fragment mapsFragment = getChildFragmentManager().findFragmentById(R.id.msg_detail_mapsfragment);
        Fragment receiptsFragment = getChildFragmentManager().findFragmentById(R.id.msg_detail_receiptsfragment);
        // Looked up in the activity's view hierarchy, not this fragment's view. These LinearLayout
        // params assume the constraint layout's parent is a LinearLayout.
        ConstraintLayout cl = requireActivity().findViewById(R.id.msg_detail_constraint_layout);

        // Does nothing unless both children and the layout are present.
        if (mapsFragment != null && receiptsFragment != null && cl != null) {
            // Make the fragments visible
            getChildFragmentManager().beginTransaction()
                    .show(mapsFragment)
                    .show(receiptsFragment)
                    .commit();

            int maxMsgViewHeight = getContext().getResources().getDimensionPixelSize(R.dimen.msg_detail_maxmsgview_height);
            // Wrap-content height with zero weight sizes the layout to its content, with a
            // padding_normal bottom margin.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
            int margin = getResources().getDimensionPixelSize(R.dimen.padding_normal);
            layoutParams.setMargins(0, 0, 0, margin);
            cl.setLayoutParams(layoutParams);
            areFragmentsVisible = true;
        }
    }

    /**
     * Shows the map and receipts children and gives the constraint layout a weighted height. The
     * flag is not updated here.
     */
    public void setFragmentHeightForNonTranscriptionUI() {
        // Get references to the map and receipts fragments
        Fragment mapsFragment = getChildFragmentManager().findFragmentById(R.id.msg_detail_mapsfragment);
        Fragment receiptsFragment = getChildFragmentManager().findFragmentById(R.id.msg_detail_receiptsfragment);
        ConstraintLayout cl = requireActivity().findViewById(R.id.msg_detail_constraint_layout);

        if (mapsFragment != null && receiptsFragment != null && cl != null) {
            // Make the fragments visible
            getChildFragmentManager().beginTransaction()
                    .show(mapsFragment)
                    .show(receiptsFragment)
                    .commit();

            int maxMsgViewHeight = getContext().getResources().getDimensionPixelSize(R.dimen.msg_detail_maxmsgview_height);

            //Measure the height required for the message layout
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            cl.measure(widthMeasureSpec, heightMeasureSpec);
            int indMsgViewHeight = Math.min(cl.getMeasuredHeight(), maxMsgViewHeight);
            // A height of 0 with weight 0.25 gives the layout a share of the free space equal to
            // 0.25 divided by the sum of its siblings' weights.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.25f);
            cl.setLayoutParams(layoutParams);
        }
    }

    /**
     * Does nothing, including leaving the flag unchanged, unless both children and the layout are
     * found.
     */
    public void toggleFragmentHeight() {
        // Get references to the map and receipts fragments
        Fragment mapsFragment = getChildFragmentManager().findFragmentById(R.id.msg_detail_mapsfragment);
        Fragment receiptsFragment = getChildFragmentManager().findFragmentById(R.id.msg_detail_receiptsfragment);
        ConstraintLayout cl = requireActivity().findViewById(R.id.msg_detail_constraint_layout);

        if (mapsFragment != null && receiptsFragment != null && cl != null) {
            if (areFragmentsVisible) {
                // Hide the fragments
                getChildFragmentManager().beginTransaction()
                        .hide(mapsFragment)
                        .hide(receiptsFragment)
                        .commit();

                // With the children hidden, the layout matches its parent and has no margins, so
                // it fills the space.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0);
                int margin = getResources().getDimensionPixelSize(R.dimen.padding_normal);
                layoutParams.setMargins(0, 0, 0, 0);
                cl.setLayoutParams(layoutParams);
            } else {
                // Make the fragments visible
                getChildFragmentManager().beginTransaction()
                        .show(mapsFragment)
                        .show(receiptsFragment)
                        .commit();

                // When shown again, the layout takes weight 0.42 of the free space instead of the
                // 0.25 set by setFragmentHeightForNonTranscriptionUI.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.42f);
                cl.setLayoutParams(layoutParams);
            }

            // Notify IndividualMessageFragment to refresh its layout
            IndividualMessageFragment individualMessageFragment = (IndividualMessageFragment) getChildFragmentManager().findFragmentById(R.id.msg_detail_msgfragment);
            if (individualMessageFragment != null) {
                individualMessageFragment.refreshFragment();
            }

            // Toggle fragment visibility
            areFragmentsVisible = !areFragmentsVisible;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // This is what lets onActivityCreated read the arguments back from savedInstanceState.
        outState.putAll(fragmentArgs);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every child receives each result unchanged, so each child must ignore request codes it
        // did not start.
        List<Fragment> childFragments = getChildFragmentManager().getFragments();
        for (Fragment fragment : childFragments) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

}
