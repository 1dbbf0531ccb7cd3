/*
 * Maps the first letters of an indexed column to list positions so that a list can jump by letter.
 * indexSections walks the adapter's shown items and records where each run of a new uppercase
 * first letter begins. It then sorts those letters into sections and rebuilds positionIndex, which
 * maps start positions to section numbers and which getSectionForPosition searches. A letter map
 * and section array passed to the constructor are used as given until indexSections runs.
 */
package com.norvibex.lanvodex.Adapters;

import android.text.TextUtils;
import android.util.SparseIntArray;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class LanvodexAlphaIndexer implements SectionIndexer {

    /**
     * Letter to the start position recorded for it.
     */
    private Map<String, Integer> alphaIndex = new HashMap<String, Integer>();

    private String[] sections;

    /**
     * Start position to section number, kept sorted by position by SparseIntArray.
     */
    private SparseIntArray positionIndex = new SparseIntArray();

    private LanvodexAdapterDataInterface mAdapterInterface;

    private String indexColumnName;

    public LanvodexAlphaIndexer(LanvodexAdapterDataInterface adapterInterface,
                             Map<String, Integer> indexMap,
                             String[] sectionStrings,
                             String columnName) {
        mAdapterInterface = adapterInterface;

        if (indexMap != null && sectionStrings != null) {
            alphaIndex = indexMap;
            sections = sectionStrings;

            calculatePostionIndex();
        }

        indexColumnName = columnName;
    }

    public void indexSections() {

        // Can't index if we don't have a column to index by
        if (TextUtils.isEmpty(indexColumnName))
            return;

        alphaIndex = new HashMap<String, Integer>();
        String lastIndexed = "";
        for (int i = 0; i < mAdapterInterface.getCount(); ++i) {
            Object current = mAdapterInterface.getItem(i);
            try {
                // A null, empty or non-string value throws and is skipped by the catch, leaving
                // lastIndexed unchanged; letters are uppercased with Locale.US.
                String value = ((String) mAdapterInterface.getDataFromKey(current, indexColumnName)).substring(0, 1).toUpperCase(Locale.US);

                // Only a change of letter writes to the map, but a letter that comes back later
                // overwrites its earlier start, e.g. A,A,B,A records A at 3.
                if (!value.equals(lastIndexed)) {
                    alphaIndex.put(value, i);
                }

                lastIndexed = value;

            } catch (Exception e) {
            }
        }

        ArrayList<String> indexList = new ArrayList<String>(alphaIndex.keySet());
        // get sorted list of alphabetic chars and convert to string array
        Collections.sort(indexList);
        sections = new String[indexList.size()];

        indexList.toArray(sections);

        calculatePostionIndex();
    }

    private void calculatePostionIndex() {

        // Cleared first so that entries from an earlier section set do not linger.
        positionIndex.clear();
        if (sections != null && alphaIndex != null) {
            int size = sections.length;
            for (int i = 0; i < size; ++i) {
                // The section's letter is unboxed from alphaIndex, so every section needs an entry
                // there.
                positionIndex.put(alphaIndex.get(sections[i]), i);
            }
        }
    }

    @Override
    public int getPositionForSection(int position) {

        // The index must lie within sections; the stored start position is returned.
        return alphaIndex.get(sections[position]);
    }

    @Override
    public int getSectionForPosition(int position) {
        int numSections = positionIndex.size();

        // guess the section by binary search
        int iGuessSectionIndex = positionIndex.size() >> 1;
        int iDistanceFromGuess = positionIndex.size() >> 2;
        for (; ; ) {
            int iGuessSectionStartPos = positionIndex.keyAt(iGuessSectionIndex);
            // make sure that the step is never 0
            if (iDistanceFromGuess == 0)
                iDistanceFromGuess = 1;
            if (position == iGuessSectionStartPos) {
                // exact section start
                return positionIndex.valueAt(iGuessSectionIndex);
            } else if (position > iGuessSectionStartPos) {
                // section to the right
                iGuessSectionIndex += iDistanceFromGuess;

                if (iGuessSectionIndex >= numSections) {
                    // last section is probably longer so stay here
                    return positionIndex.valueAt(numSections - 1);
                } else if (iDistanceFromGuess == 1 &&
                        position < positionIndex.keyAt(iGuessSectionIndex)) {
                    // position belongs to the section immediately to the left
                    return positionIndex.valueAt(iGuessSectionIndex - 1);
                }
            } else {
                // section to the left
                iGuessSectionIndex -= iDistanceFromGuess;

                // Reaching index 0 returns the first section, even for a position before its
                // start.
                if (iGuessSectionIndex <= 0) {
                    return positionIndex.valueAt(0);
                } else if (iDistanceFromGuess == 1 &&
                        position >= positionIndex.keyAt(iGuessSectionIndex)) {
                    // the position belong to this section
                    return positionIndex.valueAt(iGuessSectionIndex);
                }
            }
            iDistanceFromGuess = iDistanceFromGuess >> 1;
        }
    }

    @Override
    public Object[] getSections() {

        return sections;
    }

}
