/*
 * Builds a SectionIndexer over the timestamps in cursor column 3, using formatted date strings as
 * section headers. refreshIndex runs at construction. It stores each row's timestamp and header,
 * maps each header to the first row that uses it, and builds the section array with consecutive
 * repeated headers removed. Both position lookups read those structures.
 */
package com.norvibex.lanvodex;

import android.database.Cursor;
import android.widget.SectionIndexer;

import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class TimestampIndexer implements SectionIndexer {

	private String[] mTimestampArray;
	private int mTimestampLength;
	private ArrayList<Timestamp> mData;
	private HashMap<String, Integer> headerPositionLookup;

	static RVLog logger = new RVLog("TimestampIndexer");

	public TimestampIndexer(Cursor cur)
	{
		refreshIndex(cur);
	}

	@Override
	public Object[] getSections() {
		return mTimestampArray;
	}

	protected int compare(Timestamp lhs, Timestamp rhs) {
		return Double.compare(lhs.ts, rhs.ts);
	}

	/**
	 * Section 0, and any call before data exists, gives position 0. Sections past the end clamp to
	 * the last one. A header missing from the map gives mData.size(). Example: with headers
	 * ["Today","Yesterday"] starting at rows 0 and 3, section 1 gives 3 and section 5 also gives
	 * 3.
	 */
	@Override
	public int getPositionForSection(int section) {
		int position = 0;

		if(mData!=null
				&& headerPositionLookup!=null
				&& section>0 ){

			if(section>=mTimestampLength){
				section=mTimestampLength-1;
			}

			String header = mTimestampArray[section];

			// Look up position on a hashmap
			Integer pos = headerPositionLookup.get(header);

			position = pos!=null?pos:mData.size();

		}
		return position;
	}

	/**
	 * Scans the sections linearly for the row's header string. An out-of-range position or an
	 * unmatched header returns mTimestampLength, one past the last section.
	 */
	@Override
	public int getSectionForPosition(int position) {

		int section = mTimestampLength;

		if(mData!=null && position<mData.size()){
			// Find section based on timestamp
			String curTS = mData.get(position).str;
			for(int i=0;i<mTimestampLength;i++){
				if(curTS.compareTo(mTimestampArray[i])==0){
					section=i;
					break;
				}
			}
		}

		return section;

	}

	public void refreshIndex(Cursor cursor){

		Utils.DateUtilSnapshot cache = new Utils.DateUtilSnapshot();

		if(cursor!=null && cursor.moveToFirst()){

			if(mData==null)
				mData = new ArrayList<Timestamp>(cursor.getCount());
			else
				mData.clear();

			if(headerPositionLookup==null)
				headerPositionLookup = new HashMap<String, Integer>();
			else
				headerPositionLookup.clear();

			ArrayList<String> stringList = new ArrayList<String>();
			String headerName;
			int count = 0;

			while(!cursor.isAfterLast()){

				double ts = cursor.getDouble(3);
				headerName = Utils.getFormattedTimeDateString(ts, cache);
				stringList.add(headerName);
				mData.add(new Timestamp(ts,headerName));
				if(!headerPositionLookup.containsKey(headerName)){
					headerPositionLookup.put(headerName, count);
				}
				cursor.moveToNext();
				count++;
			}

			// Adds a check to remove consecutive dups
			ArrayList<String> uniqueList = new ArrayList<String>(stringList.size());
			String prevStr = "";
			for(String item:stringList){

				if(!prevStr.equals(item)){
					uniqueList.add(item);
				}
				prevStr=item;
			}
			mTimestampLength = uniqueList.size();
			mTimestampArray = new String[mTimestampLength];
			uniqueList.toArray(mTimestampArray);

		}else{

			// No rows: fall back to a single header for the current time.
			double ts = Utils.getNowSecs();
			String headerName = Utils.getFormattedTimeDateString(ts, cache);

			// Each structure is filled only while it is still null, so refreshing with an empty
			// cursor keeps the previous index.
			if(mData==null){
				mData = new ArrayList<Timestamp>();
				mData.add(new Timestamp(ts,headerName));
			}

			if(headerPositionLookup==null){
				headerPositionLookup = new HashMap<String, Integer>();
				headerPositionLookup.put(headerName, 0);
			}

			if(mTimestampArray==null){
				mTimestampLength = 1;
				mTimestampArray = new String[mTimestampLength];
				mTimestampArray[0]=headerName;
			}
		}
	}

	class Timestamp{

		public Timestamp(double t, String s){
			this.ts = t;
			this.str = s;
		}

		double ts;
		String str;
	}
}
