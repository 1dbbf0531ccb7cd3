/*
 * Times code paths in-process with the monotonic clock from SystemClock.elapsedRealtime, keeping
 * three collections in one shared instance. eventsMap holds single start/stop events and also
 * parent entries whose child list records repeated timed sections under one name. occurenceMap
 * accumulates the total time and count of a recurring event so an average can be printed, and
 * timeStampCollectionList keeps bare timestamps in order.
 */
package com.norvibex.lanvodex.Analytics;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LanvodexMethodProfiler {


    private static LanvodexMethodProfiler singleton;

    private static String TAG_NAME = "CF";

    private Map<String, Event> eventsMap = null;
    private Map<String, Event> occurenceMap = null;
    private List<Event> timeStampCollectionList = null;


    private static long serverTime;


    private static long deviceTime;




    private LanvodexMethodProfiler(){

        eventsMap = new LinkedHashMap<>();
        occurenceMap = new LinkedHashMap<>();
        timeStampCollectionList = new ArrayList<>();

    }

    public static void setTagNAme(String tagName){
        TAG_NAME = tagName;
    }

    /**
     * The instance is created on the first call and reused afterwards, so all callers share the
     * same collections until clearEventsMap empties them.
     */
    public static LanvodexMethodProfiler getInstance(){
        if(singleton == null){
            singleton = new LanvodexMethodProfiler();
        }

        return  singleton;
    }

    /**
     * elapsedRealtime counts from boot and keeps running in deep sleep, so differences stay valid
     * when the wall clock is changed.
     */
    private long getTime(){
        return SystemClock.elapsedRealtime();
    }

    /**
     * A repeated start for a name already present keeps the first start time; a fresh entry is
     * made only after clearEventsMap.
     */
    public void startEventTracking(String eventName){
        Event ev = eventsMap.get(eventName);
        if(eventsMap.get(eventName) == null){
            ev = new Event(eventName,  getTime());
            eventsMap.put(eventName, ev);
        }
    }

    /**
     * The parent is built with the name-only constructor, so its own start time stays 0; each call
     * appends a new child carrying the current time, and stopTestEvent later closes the newest
     * child.
     */
    public void addTestEvent(String eventName){
        Event parentEvent =  eventsMap.get(eventName);
        if(parentEvent == null){
            parentEvent = new Event(eventName);
            eventsMap.put(eventName, parentEvent);
        }

        Event childEvent = new Event(eventName,  getTime());
        parentEvent.addChildEvents(childEvent);
    }

    public void stopTestEvent(String eventName){
        Event parentEvent =  eventsMap.get(eventName);
        if(parentEvent == null){
            return;
        }
        // Only the newest child is stopped, and only its stopTime is set; its runTime is not
        // computed, so a child's duration has to be taken from startTime and stopTime.
        Event childEvent = parentEvent.getLastChildEvent();
        childEvent.stopTime = getTime();
    }

    /**
     * A new entry starts with nTimes 1 and addOccurence raises it at once, so nTimes is one more
     * than the number of starts: three starts leave it at 4, and printAvgTimes divides by 3.
     * occurenceStart is overwritten each time, so the next stop measures from the latest start
     * only.
     */
    public void startReccuringEvent(String eventName){
        Event ev = occurenceMap.get(eventName);
        if(ev == null){
            ev = (new Event(eventName, getTime()));
            occurenceMap.put(eventName, ev);
        }
        ev.addOccurence(getTime());
    }

    public void stopReccuringEvent(String eventName){
        Event ev = occurenceMap.get(eventName);
        if(ev == null){
            return;
        }
        ev.calculateAvg(getTime());
    }

    public void stopEventTracking(String eventName){
        Event ev = eventsMap.get(eventName);
        if(ev == null){
            return;
        }
        // runTime is the absolute gap from the original start, so a second stop recomputes from
        // that start: a start at 1000 ms with stops at 1500 and 1800 gives 500 and then 800.
        ev.stopTime = getTime();
        ev.calculateRunTime();
    }


    public long getCalculatedRunTime(String eventName){
        Event ev = eventsMap.get(eventName);
        if(ev == null){
            // Unknown names give 0, as does a name started but never stopped, since runTime
            // defaults to 0.
            return 0;
        }
        return ev.runTime;
    }

    public void rememberTimeStamp(String eventName){
        timeStampCollectionList.add(new Event(eventName, getTime()));
    }

    public void dumpEvents(){
        for (Event ev: timeStampCollectionList){
        }
        for (Event ev: eventsMap.values()){
        }
        for (Event ev: eventsMap.values()){
            if(ev.childEvents.size() > 0){
                for(Event ev2: ev.childEvents){
                }
            }

        }
        for (Event ev: occurenceMap.values()){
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



    public static final class Event{


        long startTime;
        long stopTime;
        long runTime;
        String evName;


        public long tot = 0;
        public int nTimes = 1;
        public long occurenceStart;
        public ArrayList<Event> childEvents;


        Event(String evName){
            this.evName = evName;
            this.childEvents = new ArrayList<>();

        }

        Event(String evName, long startTime){
            this.evName = evName;
            this.startTime = startTime;
            this.childEvents = new ArrayList<>();
        }



        void addChildEvents(Event ev){
            this.childEvents.add(ev);
        }

        void addOccurence(long startTime){
            this.occurenceStart = startTime;
            nTimes++;
        }

        void calculateAvg(long stopTime){
            tot += stopTime - this.occurenceStart;
        }

        Event getLastChildEvent(){
           return this.childEvents.get(this.childEvents.size() - 1);
        }

        long calculateRunTime(){
            this.runTime = Math.abs(this.stopTime - this.startTime);
            return runTime;
        }

        @Override
        public String toString(){
            // Left-aligns the name and right-aligns the value, each padded to 45 characters, so
            // printed rows line up in columns.
            return String.format("%-45s %45s", evName, runTime);
        }

        public String printAvgTimes(){
            // tot is widened to float before dividing, so the fraction is kept: a tot of 1000 over
            // 3 occurrences gives about 333.33.
            float aveVal = (float)tot/Math.max(nTimes - 1, 1);
            return String.format("%-45s %45s", evName, aveVal);
        }

        public String printTimeStamps(){
            return String.format("%-45s %45s", evName, startTime);
        }
    }


}
