/*
 * Hands out increasing job ids and either runs a job at once or files it under an event name.
 * preloadJob submits the task to the application's internal executor and keeps its Future by id,
 * so getResultForTask can find it later. executeJobAtEvent only queues the job under its event
 * name, in a per-event queue ordered by id. The constructor reads the executor from the
 * application singleton, so that singleton must exist before a scheduler is built.
 */
package com.norvibex.lanvodex.System;

import android.os.Bundle;

import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;

import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public final class LanvodexJobScheduler {

    private static final int RESULT_JOB_SUCCESS = 90;
    private static final int RESULT_JOB_FAILURE = 91;
    private static final int RESULT_JOB_CANCEL = 92;
    private LanvodexExecutorService internalService;
    private AtomicInteger mSequenceGenerator;
    private ConcurrentHashMap<String, PriorityBlockingQueue<Job>> jobQueue;
    private ConcurrentHashMap<Integer, Future> promiseQueue;

    private static final String PRELOAD_EVENT = "preload_event";

    /**
     * Sorts jobs by ascending id; because ids come from one increasing counter, each event queue
     * yields jobs in the order they were added.
     */
    private static final Comparator<Job> JOB_ORDER = new Comparator<Job>() {
        @Override
        public int compare(Job a, Job b) {
            return Integer.compare(a.jobId, b.jobId);
        }
    };

    public LanvodexJobScheduler(){
        internalService = LanvodexApplication.getInstance().getInternalService();
        mSequenceGenerator = new AtomicInteger();
        jobQueue = new ConcurrentHashMap<>();
        promiseQueue = new ConcurrentHashMap<>();
    }

    public interface JobStatusObserver{
        void onSucess(Bundle bundle);
        void onFailure(Bundle bundle);
    }

    public static class Job{
        private int jobId;
        private Object filter;
        private Runnable task;

        Job(int id){
            jobId = id;
        }

        Job(int id, Object jobFilter){
            jobId = id;
            filter = jobFilter;
        }

        public void setTask(Runnable job){
            this.task = job;
        }
    }

    /**
     * Ids start at 1, since the counter starts at zero and is incremented before it is read.
     * Preloaded and event jobs share this counter, so their ids never collide.
     */
    public int getSequenceNumber() {
        return mSequenceGenerator.incrementAndGet();
    }

    public void trigger(String event, Object filter){

    }

    public int executeJobAtEvent(Runnable job, String eventFilter, Object filter){
        Job jobInfo = new Job(getSequenceNumber(), filter);
        jobInfo.setTask(job);
        addToJobQueue(eventFilter, jobInfo);
        return jobInfo.jobId;
    }

    /**
     * Get-or-create without locking: if two threads race here, putIfAbsent keeps the first queue
     * and the other thread adopts it, so no job lands in a queue that was thrown away.
     */
    private void addToJobQueue(String event, Job job){

        PriorityBlockingQueue<Job> eventJobs = jobQueue.get(event);
        if(eventJobs == null){
            eventJobs = new PriorityBlockingQueue<>(11, JOB_ORDER);
            PriorityBlockingQueue<Job> existing = jobQueue.putIfAbsent(event, eventJobs);
            if(existing != null){
                eventJobs = existing;
            }
        }
        eventJobs.add(job);
    }

    public int preloadJob(Runnable job){
        Job jobInfo = new Job(getSequenceNumber());
        jobInfo.setTask(job);
        // The task starts on the internal executor right away, and its Future is stored under the
        // job id.
        Future result = internalService.submit(jobInfo.task);
        promiseQueue.put(jobInfo.jobId, result);
        return jobInfo.jobId;
    }

    /**
     * Returns null for an id that was never preloaded, including ids returned by
     * executeJobAtEvent; entries are never removed.
     */
    public Future getResultForTask(int jobId){
        return promiseQueue.get(jobId);
    }
}
