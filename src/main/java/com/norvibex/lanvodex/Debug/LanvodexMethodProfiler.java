/*
 * Records elapsed-time measurements for named events using SystemClock.elapsedRealtime, so every
 * value is in milliseconds since boot and is unaffected by changes to the wall clock. Three stores
 * share the one instance from getInstance. eventsMap holds single start/stop spans plus per-name
 * lists of child spans, occurenceMap adds repeated spans into a total and a count, and
 * timeStampCollectionList keeps point timestamps. A stop for a name that was never started is
 * ignored, and data stays until clearEventsMap empties all three stores.
 */
package com.norvibex.lanvodex.Debug;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/***
 * This class will keep track of time taken for each function call. 
 * This doesnt have any impact in the functionality of the code
 */
public final class LanvodexMethodProfiler {
	
	private static  String TAG_NAME = "CF";
	private static long serverTime;
	private static long deviceTime;
	private Map<String,Event> eventsMap = new LinkedHashMap<String,Event>();
	//This map is to keep track of multiple occurence of a particular event
	private Map<String,Event> occurenceMap = new LinkedHashMap<String,Event>();
	private List<Event> timeStampCollectionList = new ArrayList<Event>();
	
	private static LanvodexMethodProfiler singleton;
	
	private LanvodexMethodProfiler(){
	}
	public static void setTagNAme(String tagName){
		TAG_NAME = tagName;
	}
	
	/**
	 * Created on first use and reused afterwards, so all callers record into the same maps.
	 */
	public static LanvodexMethodProfiler  getInstance(){
		if(singleton == null){
			singleton = new LanvodexMethodProfiler();
		}
		return singleton;
	}
	private long getTime(){
		return SystemClock.elapsedRealtime();
	}
	/**
	 * Only the first start for a name records a time; later starts are ignored until
	 * clearEventsMap, so the span always measures from the earliest start.
	 */
	public void startEventTracking(String eventName){
		if(eventsMap.get(eventName) == null){
			Event ev = new Event(eventName, getTime());
			eventsMap.put(eventName, ev);
		}
		return;
	}
	
	/**
	 * A parent created here has start time 0 and serves only as a container; each call appends a
	 * child span starting now.
	 */
	public void addTestEvent(String evName){
		
		Event ev = eventsMap.get(evName);
		if(ev == null){
			ev = new Event(evName);
			eventsMap.put(evName, ev);
		}
		Event childEvent  = new Event(evName, getTime());
		ev.childEvents.add(childEvent);
	}
	
	/**
	 * Stamps only the most recently added child, so the event must already have a child, otherwise
	 * getLastChildEvent throws IndexOutOfBoundsException.
	 */
	public void stopTestEvent(String evName){
		Event ev = eventsMap.get(evName);
		if(ev != null){
			ev.getLastChildEvent().stopTime = getTime();
		}
	}
	
	public void startReccuringEvent(String eventName){
		Event ev = occurenceMap.get(eventName);
		if(ev == null){
			ev = new Event(eventName, getTime());
			// Zero, not the default 1, because addOccurence below increments it, which makes the
			// first start count as one occurrence.
			ev.nTimes = 0;
			occurenceMap.put(eventName, ev);
		}
		ev.addOccurence(getTime());
		
	}
	public void stopReccuringEvent(String eventName){
		Event ev = occurenceMap.get(eventName);
		if(ev != null){
			// Adds the time since the latest start to the total; for starts at 100 and 200 stopped
			// at 130 and 210, tot is 40 over nTimes 2, an average of 20.
			ev.calculateAvg(getTime());
		}
	}
	public void stopEventTracking(String eventName){
		Event ev = eventsMap.get(eventName);
		if(ev != null){
			ev.stopTime = getTime();
			ev.calculateRunTime();
		}
	}
	public void rememberTimeStamp(String evName){
		timeStampCollectionList.add(new Event(evName,getTime()));
	}
	public void dumpEvents(){
		Iterator<Event> evIt  = timeStampCollectionList.iterator(); 
		while(evIt.hasNext()){
			Event event = evIt.next();
		}
		evIt  = eventsMap.values().iterator();
		while(evIt.hasNext()){
			Event event = evIt.next();
		}
		evIt  = eventsMap.values().iterator();
		while(evIt.hasNext()){
			
			Event ev = evIt.next();
			if(ev.childEvents.size() > 0){
				for(Event event : ev.childEvents){
				}
			}
		}
		evIt  = occurenceMap.values().iterator();
		while(evIt.hasNext()){
			Event event = evIt.next();
		}
	}
	public void clearEventsMap(){
		if(timeStampCollectionList != null){
			timeStampCollectionList.clear();
		}
		if(eventsMap != null){
			eventsMap.clear();
		}
		if(occurenceMap != null){
			occurenceMap.clear();
		}
	}
	/**
	 * Non-static inner class, so each Event is tied to the profiler instance that creates it.
	 */
	public final class Event{
		String evName;
		long startTime;
		long stopTime;
		long runTime;
		//In case of multiple occurence of the same function 
		public ArrayList<Event> childEvents;
		//If the function is called in loop.. we get total..
		public long tot = 0;
		public int nTimes = 1;
		public long occurenceStart;
		
		Event(String evName){
			this.evName = evName;
			childEvents = new ArrayList<Event>();
		}
		Event(String evName, long startTime){
			this.evName = evName;
			this.startTime = startTime;
			childEvents = new ArrayList<Event>();
		}
		void addChildEvents(Event ev){
			childEvents.add(ev);
		}
		void addOccurence(long timeStamp){
			this.occurenceStart = timeStamp;
			nTimes++;
		}
		void calculateAvg(long occurenceEnd){
			tot += (occurenceEnd - occurenceStart);
		}
		Event getLastChildEvent(){
			return childEvents.get(childEvents.size() - 1);
		}
		void calculateRunTime(){
			runTime = stopTime - startTime;
			runTime  = Math.abs(runTime);
		}
		@Override
		public String toString(){
			// Pads the name left-aligned and the value right-aligned, each to 45 columns, so rows
			// line up as a table.
			return String.format("%-45s %45s", evName, runTime);
		}
		public String printAvgTimes() {
			// tot is widened to float before dividing, so the fraction is kept: tot 10 and
			// nTimes 4 give 2.5.
			float avg = (float)tot/nTimes;
			return String.format("%-45s %45s", evName, avg);
		}
		public String printTimeStamps(){
			return String.format("%-45s %45s", evName, startTime);
		}
			
	}
	
}
