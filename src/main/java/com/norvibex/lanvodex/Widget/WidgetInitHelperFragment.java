/*
 * Shows a single helper screen in the widget configuration flow, styled either as the first-run
 * tutorial or as the login-required alert according to the int stored under WIDGET_HELPER_BEHAVIOR
 * in the fragment arguments. onCreateView inflates the layout, then setBehavior fills in its
 * image, text and button for the chosen case. The button runs the click listener passed to the
 * constructor, so the caller decides what a tap does.
 */
package com.norvibex.lanvodex.Widget;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.uibaseclasses.LanvodexFragment;

@SuppressLint("ValidFragment")


public class WidgetInitHelperFragment  extends LanvodexFragment
{

    private View fragmentView = null;
    public static final String WIDGET_HELPER_BEHAVIOR = "behavior_widget_helper";
    /**
     * The helper modes sit above 7000 so they differ from the activity's list modes 1 and 2, which
     * share one switch statement with them.
     */
    private static final int WIDGET_HELPER_BASE = 7000 ;
    public static final int WIDGET_INIT_LAYOUT = WIDGET_HELPER_BASE + 1;
    public static final int WIDGET_LOGIN_FAILURE = WIDGET_HELPER_BASE + 2;
    /**
     * Set only by the one-argument constructor; a fragment built through the empty constructor
     * gives its button a null listener, so a tap does nothing.
     */
    private View.OnClickListener actionClickListener = null;

    public WidgetInitHelperFragment()
    {
    }

    public WidgetInitHelperFragment(View.OnClickListener listener)
    {
        this.actionClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewg, Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        fragmentView = inflater.inflate(R.layout.widget_helper, viewg, false);
        // Without arguments the layout is returned as inflated; with arguments but no behavior
        // key, getInt yields 0, which also falls to the default case.
        Bundle bundle = getArguments();
        if( bundle!=null )
        {
            setBehavior(bundle.getInt(WidgetInitHelperFragment.WIDGET_HELPER_BEHAVIOR));
        }
        return fragmentView;
    }


    private void setBehavior( int behavior )
    {
        switch( behavior )
        {
            case WIDGET_INIT_LAYOUT :
                setUpUiElemForWidgetTutorial();
                break;
            case WIDGET_LOGIN_FAILURE :
                setUpUiElemForLogin();
                break;
            default:
                //Do nothing
                break;
        }
    }

    /**
     * Login alert: feature graphic, explanatory text and a login button; the tutorial's sub
     * graphic and sub text are left as the layout defines them.
     */
    private void setUpUiElemForLogin()
    {
        ImageView featureGraphic = (ImageView)  fragmentView.findViewById(R.id.helper_img_featureGraphic);
        TextView  mainText = (TextView) fragmentView.findViewById(R.id.helper_txt_dec);
        Button    actionButton = (Button) fragmentView.findViewById(R.id.helper_btn_helperBtn);
        featureGraphic.setImageResource(R.drawable.widget_login_alert);
        mainText.setText(R.string.wdgt_login_mainText);
        actionButton.setText(R.string.login);
        actionButton.setOnClickListener(actionClickListener);
    }

    private void setUpUiElemForWidgetTutorial()
    {
        ImageView featureGraphic = (ImageView)  fragmentView.findViewById(R.id.helper_img_featureGraphic);
        ImageView subGraphic = (ImageView)  fragmentView.findViewById(R.id.helper_img_subGraphic);
        TextView  mainText = (TextView) fragmentView.findViewById(R.id.helper_txt_dec);
        TextView  subText = (TextView) fragmentView.findViewById(R.id.helper_txt_subdesc);
        Button    actionButton = (Button) fragmentView.findViewById(R.id.helper_btn_helperBtn);
        TypedValue tv = new TypedValue();

        featureGraphic.setImageResource(R.drawable.widget_tut_screen);
        mainText.setText(R.string.wdgt_init_mainText);

        // The theme attribute resolves to a color resource id, which is then looked up so the main
        // text follows the active theme's primary list text color.
        this.getActivity().getTheme().resolveAttribute(R.attr.chatlistItemPrimaryTextColor, tv, true);
        mainText.setTextColor(getResources().getColor(tv.resourceId));

        actionButton.setText(R.string.add_chat);
        actionButton.setOnClickListener(actionClickListener);

    }


}
