package com.norvibex.lanvodex.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A LanvodexListMapAdapter with heading rows. The headings sit at the given row positions among
 * the data rows; getCount counts them, getItem gives null for them, and they are built from their
 * own layout, whose keys are read through getDataFromKey with the row position as the data object.
 */
public abstract class LanvodexListMapSectionedAdapter extends LanvodexListMapAdapter {

    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_SECTION = 1;

    private final int mSectionResource;
    private final String[] mSectionFrom;
    private final int[] mSectionTo;
    private List<Integer> mSections = new ArrayList<>();

    public LanvodexListMapSectionedAdapter(Context context, List<Object> base_data, int resource, String[] from, int[] to,
                                           int section_resource, String[] section_from, int[] section_to) {
        super(context, base_data, resource, from, to);
        mSectionResource = section_resource;
        mSectionFrom = section_from;
        mSectionTo = section_to;
    }

    /**
     * Heading row positions, in rising order; null removes the headings.
     */
    protected void setSections(List<Integer> sectionPositions) {
        List<Integer> sections = new ArrayList<>();
        if (sectionPositions != null) {
            sections.addAll(sectionPositions);
            Collections.sort(sections);
        }
        mSections = sections;
    }

    private boolean isSection(int position) {
        return mSections.contains(position);
    }

    @Override
    public int getCount() {
        return super.getCount() + mSections.size();
    }

    @Override
    public Object getItem(int position) {
        if (isSection(position)) {
            return null;
        }
        int before = 0;
        for (Integer section : mSections) {
            if (section < position) before++;
        }
        int dataPosition = position - before;
        if (dataPosition < 0 || dataPosition >= super.getCount()) {
            return null;
        }
        return super.getItem(dataPosition);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isSection(position) ? VIEW_TYPE_SECTION : VIEW_TYPE_ITEM;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isSection(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isSection(position)) {
            return createViewFromResource(position, convertView, parent, mSectionResource, mSectionFrom, mSectionTo, position);
        }
        return super.getView(position, convertView, parent);
    }
}
