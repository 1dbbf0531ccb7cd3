/*
 * Splits SessionManagerRequest items across three priority queues ordered by one comparator. The
 * active queue is capped at MAX_CONCURRENT_REQUESTS, a waiting queue takes the overflow, and a
 * retry queue holds repeated non-audio attempts. add and offer route each request and stamp its
 * queue status. poll, peek, element and remove refill the active queue from the waiting queue
 * first, then the retry queue. Iteration, toArray and containsAll see only the active queue, while
 * size, contains and isEmpty cover all three; the class does no locking of its own.
 */
package com.norvibex.lanvodex.Network;

import androidx.annotation.NonNull;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.Queue;

/*
  Responsible for ques used in the SessionManager
  Queue status codes: 2000 = active, 2001 = queued, 2002 = retry
 */
class DispatcherQueue implements Queue<SessionManagerRequest>
{
    private final int MAX_CONCURRENT_REQUESTS;
    /**
     * Only an initial capacity hint for the waiting and retry queues; PriorityQueue grows past it,
     * so it caps nothing.
     */
    private static final int MAX_QUEUED_REQUESTS = 50;

    PriorityQueue<SessionManagerRequest> activeRequestQueue;
    PriorityQueue<SessionManagerRequest> queuedRequestQueue;
    PriorityQueue<SessionManagerRequest> retryRequestQueue;


    DispatcherQueue(int maxConcurrentRequests, Comparator<SessionManagerRequest> requestComparator)
    {
        MAX_CONCURRENT_REQUESTS = maxConcurrentRequests;
        activeRequestQueue = new PriorityQueue<SessionManagerRequest>(MAX_CONCURRENT_REQUESTS, requestComparator);
        queuedRequestQueue = new PriorityQueue<SessionManagerRequest>(MAX_QUEUED_REQUESTS, requestComparator);
        retryRequestQueue = new PriorityQueue<SessionManagerRequest>(MAX_QUEUED_REQUESTS, requestComparator);
    }

    @Override
    public boolean add(SessionManagerRequest sessionManagerRequest)
    {
        return addToRequestQueue(sessionManagerRequest);
    }

    /**
     * Bypasses the routing in addToRequestQueue, so the request goes to the waiting queue even
     * when active slots are free; a later poll, peek, element or remove moves it over.
     */
    public void enqueueRequest(SessionManagerRequest sessionManagerRequest)
    {
        sessionManagerRequest.setQueStatus(SessionManagerRequest.QUEUED_FOR_DISPATCH);
        queuedRequestQueue.add(sessionManagerRequest);
    }

    private boolean addToRequestQueue(SessionManagerRequest sessionManagerRequest)
    {
        /*
           if this is a retry it'd have some attempts elapsed, it won't be an audio request
         */
        if (shouldAddToRetryQueue(sessionManagerRequest))
        {
            sessionManagerRequest.setQueStatus(SessionManagerRequest.IN_RETRY_QUEUE);
            retryRequestQueue.add(sessionManagerRequest);
            return true;
        }

        /*
            check if we have active queue availablilty
         */
        int qSize = activeRequestQueue.size();
        // Example: with a limit of 3 and 3 requests active, a fourth is stamped
        // QUEUED_FOR_DISPATCH and waits.
        if (qSize < MAX_CONCURRENT_REQUESTS)
        {
            sessionManagerRequest.setQueStatus(SessionManagerRequest.IN_ACTIVE);
            activeRequestQueue.add(sessionManagerRequest);
        } else {
            sessionManagerRequest.setQueStatus(SessionManagerRequest.QUEUED_FOR_DISPATCH);
            queuedRequestQueue.add(sessionManagerRequest);
        }
        return true;
    }

    private boolean shouldAddToRetryQueue(SessionManagerRequest sessionManagerRequest)
    {
        // An attempt count above 1 marks a retry, but audio requests skip the retry queue and
        // compete for active slots like first attempts.
        return sessionManagerRequest.getAttempt() > 1 && !sessionManagerRequest.isAudioRequest();
    }

    @Override
    public void clear()
    {
        activeRequestQueue.clear();
        queuedRequestQueue.clear();
        retryRequestQueue.clear();
    }

    @Override
    public boolean containsAll(@NonNull Collection<?> collection)
    {
        // Checks the active queue only, so a request that is waiting or in retry counts as absent
        // here even though contains finds it.
        return activeRequestQueue.containsAll(collection);
    }

    /**
     * This method and the three after it return false and change no queue; remove(int, request) is
     * the way to drop a specific request.
     */
    @Override
    public boolean addAll(@NonNull Collection<? extends SessionManagerRequest> collection)
    {
        return false;
    }

    @Override
    public boolean remove(Object o)
    {
        return false;
    }

    @Override
    public boolean removeAll(@NonNull Collection<?> collection)
    {
        return false;
    }

    @Override
    public boolean retainAll(@NonNull Collection<?> collection)
    {
        return false;
    }


    @Override
    public boolean contains(Object o)
    {
        return activeRequestQueue.contains(o) || queuedRequestQueue.contains(o) || retryRequestQueue.contains(o);
    }

    @Override
    public boolean isEmpty()
    {
        return !hasNext();
    }

    boolean hasNext()
    {
        return activeRequestQueue.size() > 0 || queuedRequestQueue.size() > 0 || retryRequestQueue.size() > 0;
    }

    @NonNull
    @Override
    public Iterator<SessionManagerRequest> iterator()
    {
        // Iterates only active requests, in PriorityQueue's unspecified order rather than
        // comparator order.
        return activeRequestQueue.iterator();
    }

    @Override
    public int size()
    {
        return activeRequestQueue.size() + queuedRequestQueue.size() + retryRequestQueue.size();
    }

    @NonNull
    @Override
    public Object[] toArray()
    {
        return activeRequestQueue.toArray();
    }

    @NonNull
    @Override
    public <T> T[] toArray(@NonNull T[] ts)
    {
        return activeRequestQueue.toArray(ts);
    }

    @Override
    public boolean offer(SessionManagerRequest sessionManagerRequest)
    {
        return addToRequestQueue(sessionManagerRequest);
    }

    @Override
    public SessionManagerRequest remove()
    {
        // Takes the head before draining, so it throws NoSuchElementException when the active
        // queue is empty even if other queues hold requests; poll drains first instead.
        SessionManagerRequest sessionManagerRequest = activeRequestQueue.remove();
        drainToTheActiveQueue();
        return sessionManagerRequest;
    }

    @Override
    public SessionManagerRequest poll()
    {
        SessionManagerRequest sessionManagerRequest = null;

        // Draining first means a request held only in the waiting or retry queue can be returned
        // by this same call.
        drainToTheActiveQueue();
        if (activeRequestQueue.size() > 0)
        {
            sessionManagerRequest = activeRequestQueue.poll();
        }
        return sessionManagerRequest;
    }

    /*
        moves Queued and/or Retry items to the active que if there's availability
     */
    private void drainToTheActiveQueue()
    {
        // Waiting requests fill free slots before retries do. Example: limit 4, 1 active, 5
        // waiting and 2 retrying; three waiting requests move, leaving no slot for retries.
        int queueSize = queuedRequestQueue.size();

        if (queueSize > 0)
        {
            int numActiveSlotsAvailable = MAX_CONCURRENT_REQUESTS - activeRequestQueue.size();
            // The loop runs for the full slot count even after the queue empties; poll then yields
            // null, which is skipped.
            for (int i = 0; i < numActiveSlotsAvailable; i++)
            {
                SessionManagerRequest sessionManagerRequest = queuedRequestQueue.poll();
                if (sessionManagerRequest != null)
                {
                    sessionManagerRequest.setQueStatus(SessionManagerRequest.IN_ACTIVE);
                    activeRequestQueue.add(sessionManagerRequest);
                }
            }
        }
        if (retryRequestQueue.size() > 0)
        {
            // Recomputed after the first loop so retries get only the slots still free.
            int numActiveSlotsAvailable = MAX_CONCURRENT_REQUESTS - activeRequestQueue.size();
            for (int i = 0; i < numActiveSlotsAvailable; i++)
            {
                SessionManagerRequest sessionManagerRequest = retryRequestQueue.poll();
                if (sessionManagerRequest != null)
                {
                    sessionManagerRequest.setQueStatus(SessionManagerRequest.IN_ACTIVE);
                    activeRequestQueue.add(sessionManagerRequest);
                }
            }
        }
    }

    @Override
    public SessionManagerRequest element()
    {
        drainToTheActiveQueue();
        // If active is still empty after draining, then all three queues were empty, and element
        // throws where peek returns null.
        return activeRequestQueue.element();
    }

    @Override
    public SessionManagerRequest peek()
    {
        drainToTheActiveQueue();
        return activeRequestQueue.peek();
    }

    public void remove(int que, SessionManagerRequest sessionManagerRequest)
    {
        // que is a status code as stamped by setQueStatus; an unmatched value removes nothing.
        switch (que)
        {
            case SessionManagerRequest.IN_ACTIVE:
                activeRequestQueue.remove(sessionManagerRequest);
                break;

            case SessionManagerRequest.QUEUED_FOR_DISPATCH:
                queuedRequestQueue.remove(sessionManagerRequest);
                break;

            case SessionManagerRequest.IN_RETRY_QUEUE:
                retryRequestQueue.remove(sessionManagerRequest);
                break;
        }
    }

    /**
     * Builds a multi-line debug listing of each queue's size and entries, using their toString in
     * iteration order.
     */
    public String dumpQueues()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append("(Active) Size = ").append(activeRequestQueue.size()).append("\n");
        for (SessionManagerRequest s: activeRequestQueue)
        {
            sb.append("(Active) T:  ").append(s).append("\n");
        }
        sb.append("(Queued) Size = ").append(queuedRequestQueue.size()).append("\n");
        for (SessionManagerRequest s: queuedRequestQueue)
        {
            sb.append("(Queued) T:  ").append(s).append("\n");
        }
        sb.append("(Retry) Size = ").append(retryRequestQueue.size()).append("\n");
        for (SessionManagerRequest s: retryRequestQueue)
        {
            sb.append("(Retry) T:  ").append(s).append("\n");
        }
        return sb.toString();
    }

}
