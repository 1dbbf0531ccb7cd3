/*
 * Supplies a fixed number of pages to a ViewPager, wrapping each page from the caller's inflater
 * in a new ScrollView. Each wrapper is remembered by position so destroyItem can detach it. A
 * separate list maps pager positions to the page indices passed to the inflater, so after
 * removeView the remaining pages still inflate with their original indices.
 */
package com.norvibex.lanvodex.Utils;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class VoxPagerAdapter extends PagerAdapter
{
    public interface SwipePageInflater {
        public abstract View inflatePage(int pageIndex);
    }

    private int mSize;
    private SwipePageInflater mInflater;
    private Context mActivityContext;
    private SparseArray<View> views;
    private ArrayList<Integer> mPageIndices;

    public VoxPagerAdapter(int size, SwipePageInflater inflater, Context context)
    {
        super();
        mSize = size;
        mInflater = inflater;
        mActivityContext = context;

        views = new SparseArray<View>(mSize);
        mPageIndices = new ArrayList<Integer>(mSize);
        // Starts as the identity mapping 0 to size-1.
        for (int i = 0; i < mSize; i++) mPageIndices.add(i);
    }

    @Override
    public int getCount() {
        return mSize;
    }

    public View getView(int position)
    {
        return views.get(position);
    }

    public void addView(int position, View v)
    {
        views.put(position, v);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        ScrollView hsv = new ScrollView(mActivityContext);
        addView(position, hsv);
        container.addView(hsv);

        View pg_view = mInflater.inflatePage(mPageIndices.get(position));
        hsv.addView(pg_view);

        return hsv;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        ScrollView hsv = (ScrollView)getView(position);
        hsv.removeAllViews();
        container.removeView(hsv);
    }

    public int removeView(ViewPager pager, int index) {
        // Detaching the adapter first makes the pager drop its pages before the lists shrink, and
        // reattaching makes it rebuild them. Example: with pages 0,1,2, removing index 1 leaves
        // [0,2], so position 1 now inflates page 2.
        pager.setAdapter(null);
        views.remove(index);
        mPageIndices.remove(index);
        mSize--;
        pager.setAdapter(this);

        return index;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // Each page object is its ScrollView wrapper, so comparing identity is enough.
        return arg0 == arg1;
    }
}
