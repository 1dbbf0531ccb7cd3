/*
 * Contract for an indicator tied to a ViewPager. It is attached with setViewPager, optionally at a
 * starting page, and receives the pager's page-change callbacks, which it may pass on to a
 * listener set with setOnPageChangeListener.
 */
package com.norvibex.lanvodex.UIHelpers;

import androidx.annotation.Px;
import androidx.viewpager.widget.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    public void setViewPager(ViewPager view);

    public void setViewPager(ViewPager view, int initialPosition);

    public void setCurrentItem(int item);

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    public void notifyDataSetChanged();

    public void onPageScrollStateChanged(int state);

    public void onPageScrolled(int position, float positionOffset, @Px int positionOffsetPixels);

    public void onPageSelected(int position);
}
