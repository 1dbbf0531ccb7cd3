/*
 * Builds and shows a popup hint with an optional title, optional body text, a close button and an
 * optional tap action, anchored below or above a given view. Builder collects the settings, and
 * the Hint constructor inflates the layout and fills it at once. show then configures the popup
 * and, on the anchor's next UI pass, picks a side from where the anchor sits, offsets the popup
 * and lines the arrow up with the anchor's horizontal centre. dismiss drops the popup window, so
 * isShown reports false afterwards.
 */
package com.norvibex.lanvodex.UIHelpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.IntDef;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Hint {


    public static class Builder {

        /**
         * Direction values are character codes; DIRECTION_DEFAULT keeps the side chosen from the
         * anchor position, and the other two force the arrow up or down.
         */
        public static final int DIRECTION_DEFAULT = 'a';
        public static final int DIRECTION_UP = 'b';
        public static final int DIRECTION_DOWN = 'c';

        /**
         * Source-retained annotation that limits overrideDirection arguments to the three
         * constants during lint checks.
         */
        @IntDef({
                DIRECTION_DEFAULT, DIRECTION_UP, DIRECTION_DOWN
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface ArrowDirection {
        }

        private String title;
        private String content;
        private View.OnClickListener tapClickListener;
        private int arrowDirection = DIRECTION_DEFAULT;

        public Hint build(Context context) {
            return new Hint(context, this);
        }

        public String getTitle() {
            return title;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public String getContent() {
            return content;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public View.OnClickListener getTapClickListener() {
            return tapClickListener;
        }

        public Builder setTapClickListener(View.OnClickListener tapClickListener) {
            this.tapClickListener = tapClickListener;
            return this;
        }

        public Builder overrideDirection(@ArrowDirection int arrowDirection) {
            this.arrowDirection = arrowDirection;
            return this;
        }
    }

    private PopupWindow hintWindow;
    private WindowManager windowManager;
    private View contentView;
    private int height;
    private final int arrowDirection;

    public Hint(Context context, Builder builder) {
        this.hintWindow = new PopupWindow(context);
        // The context must be an Activity; its window manager is used later to read the display
        // height.
        this.windowManager = ((Activity) context).getWindowManager();
        this.contentView = LayoutInflater.from(context).inflate(R.layout.hint_layout, null);
        initializeViews(builder);
        arrowDirection = builder.arrowDirection;
    }

    private void initializeViews(Builder builder) {
        TextView hintTitle = (TextView) contentView.findViewById(R.id.hint_title);
        TextView hintContent = (TextView) contentView.findViewById(R.id.hint_content);

        // A missing title hides its view entirely rather than showing empty text.
        if (builder.getTitle() != null) {
            hintTitle.setText(builder.getTitle());
        }
        else {
            hintTitle.setVisibility(View.GONE);
        }

        // Body text selects the taller hint_big_size height; without it the title is centred
        // vertically and the shorter hint_small_size height is used.
        if (builder.getContent() != null) {
            hintContent.setText(builder.getContent());
            height = (int) LanvodexApplication.getContext().getResources().getDimension(R.dimen.hint_big_size);
        }
        else {
            hintContent.setVisibility(View.GONE);
            RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) hintTitle.getLayoutParams();
            contentParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            height = (int) LanvodexApplication.getContext().getResources().getDimension(R.dimen.hint_small_size);
        }

        if (builder.getTapClickListener() != null) {
            contentView.findViewById(R.id.hint_body).setOnClickListener(builder.getTapClickListener());
        }

        // The close button dismisses the popup regardless of any tap listener on the body.
        contentView.findViewById(R.id.hint_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Full width, with the fixed height chosen at construction; the transparent background
     * together with outside touches lets a tap outside the popup dismiss it.
     */
    private void preShow() {
        hintWindow.setHeight(height);
        hintWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        hintWindow.setOutsideTouchable(true);
        hintWindow.setTouchable(true);
        hintWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        hintWindow.setContentView(contentView);
        hintWindow.setAnimationStyle(R.style.HintAnimationStyle);
    }

    /**
     * Show this hint from anchor view
     *
     * @param anchor anchor view
     */
    public void show(final View anchor) {
        // A null anchor is ignored with no error.
        if (anchor == null) {
            return;
        }

        preShow();

        // Posting defers positioning until the anchor has been laid out, so its top, height and x
        // hold real values.
        anchor.post(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                // Compares the anchor's top with half the display height; for example, on a 2000
                // px display an anchor with top 600 gives showAtTop true and the hint drops below
                // it.
                boolean showAtTop = (anchor.getTop() < displayMetrics.heightPixels / 2);

                setContentGravity(showAtTop);
                int extraPadding = getExtraPadding(anchor);
                // showAsDropDown places the popup below the anchor, and getExtraPadding returns 0,
                // so the upper case uses offset 0. Otherwise the popup moves up by the anchor
                // height plus the hint height: an anchor of 100 px and a hint of 200 px give -300,
                // which puts the hint just above the anchor.
                int yOffset = showAtTop ? extraPadding : -1 * (anchor.getHeight() + height - extraPadding);
                hintWindow.showAsDropDown(anchor, 0, yOffset);
                // The arrow targets the anchor's horizontal centre: x 40 and width 80 give 80.
                showArrow(showAtTop, (int) anchor.getX() + (anchor.getWidth() / 2));
            }
        });
    }

    private int getExtraPadding(View anchor) {
        return 0;
    }

    /**
     * Pins the content to the top when the hint is below the anchor and to the bottom when it is
     * above, so the content sits against the anchor side.
     */
    private void setContentGravity(boolean showAtTop) {
        LinearLayout contentLayout = (LinearLayout) contentView;
        int gravity = showAtTop ? Gravity.TOP : Gravity.BOTTOM;
        contentLayout.setGravity(gravity);
    }

    @SuppressLint("SwitchIntDef")
    private void showArrow(boolean showAtTop, int marginLeft) {

        // An explicit builder direction overrides the side computed from the anchor position;
        // DIRECTION_DEFAULT matches no case and leaves it unchanged.
        switch (arrowDirection) {
            case Builder.DIRECTION_UP:
                showAtTop = true;
                break;
            case Builder.DIRECTION_DOWN:
                showAtTop = false;
                break;
        }

        final View upArrow = contentView.findViewById(R.id.hint_arrow_up);
        final View downArrow = contentView.findViewById(R.id.hint_arrow_down);

        final View showArrow = showAtTop ? upArrow : downArrow;
        final View hideArrow = showAtTop ? downArrow : upArrow;

        showArrow.setVisibility(View.VISIBLE);
        hideArrow.setVisibility(View.GONE);

        ViewGroup.MarginLayoutParams arrowParams = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();
        // Measured with unspecified specs to get the arrow's natural width before layout.
        showArrow.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Centres the arrow on the target: a target of 80 and an arrow width of 20 give a left
        // margin of 70.
        arrowParams.leftMargin = marginLeft - (showArrow.getMeasuredWidth() / 2);
    }

    public boolean isShown() {
        return hintWindow != null && hintWindow.isShowing();
    }

    /**
     * Nulls the window after dismissing, so later calls do nothing and isShown returns false.
     */
    public void dismiss() {
        if (hintWindow != null && hintWindow.isShowing()) {
            hintWindow.dismiss();
            hintWindow = null;
        }
    }


}
