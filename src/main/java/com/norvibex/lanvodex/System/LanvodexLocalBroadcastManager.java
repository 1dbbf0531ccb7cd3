package com.norvibex.lanvodex.System;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Helper to register for and send broadcasts of Intents to local objects
 * within your process.  This is has a number of advantages over sending
 * global broadcasts with {@link android.content.Context#sendBroadcast}:
 * <ul>
 * <li> A broadcast sent LanvodexLocalBroadcastManager is only received by objects within your own app hence
 * broadcasts can't leak private data.
 * <li> LanvodexLocalBroadcastManager has ordered broacdcasts and results.
 * <li> LanvodexLocalBroadcastManager has priority based broadcast delivery.
 * <li> It's not possible for third parties to send broadcasts into your
 * application.
 * </ul>
 * <p>
 * LanvodexLocalBroadcastManager sends the broadcasts asynchronously.
 *
 * To ensure ordered broadcast delivery, use {@link LanvodexLocalBroadcastManager#getLooper()} and post
 * delivery messages.
 */
public final class LanvodexLocalBroadcastManager {

    /**
     * Key under which handleMessage expects the Intent in the Message bundle. Messages without it
     * are ignored.
     */
    private static final String BUNDLE_INTENT_KEY = "intent";
    private static final int INITIAL_QUEUE_CAPACITY = 5;
    private static LanvodexLocalBroadcastManager lanvodexLocalBroadcastManager;

    private final AtomicReference<Handler> broadcastHandlerRef = new AtomicReference<>();
    private final AtomicReference<HandlerThread> handlerThreadRef = new AtomicReference<>();
    /**
     * Lock for both maps: every read or write of receiverMap or actionsMap happens inside
     * synchronized(receiverMap).
     */
    private final Map<BroadcastReceiver, List<IntentFilter>> receiverMap = new HashMap<>();
    /**
     * One ReceiverRecord per registration, shared by every action of its filter.
     */
    private final Map<String, List<ReceiverRecord>> actionsMap = new HashMap<>();
    private final Context appContext;
    private final LocalBroadcastManager localBroadcastManager;

    private final static class ReceiverRecord {
        LocalBroadcastReceiver receiver;
        IntentFilter filter;

        ReceiverRecord(LocalBroadcastReceiver _receiver, IntentFilter _filter) {
            receiver = _receiver;
            filter = _filter;
        }
    }

    private final static class BroadcastRecord{
        LocalBroadcastReceiver receiver;
        int priority;

        BroadcastRecord(LocalBroadcastReceiver _receiver, int _priority) {
            receiver = _receiver;
            priority = _priority;
        }
    }
    /**
     * Orders higher priority first. For example, priorities 10, 0 and 5 are delivered as 10, 5, 0.
     * Equal priorities compare as 0, and PriorityQueue does not keep insertion order for them.
     */
    private final static class BroadcastPriorityComparator implements Comparator<BroadcastRecord> {

        @Override
        public int compare(BroadcastRecord record1, BroadcastRecord record2) {
            if(record1 == record2 || record1.priority == record2.priority) {
                return 0;
            }if(record1.priority > record2.priority){
                return -1;
            }else {
                return 1;
            }
        }
    }

    private final class BroadcastExecutionHandler extends Handler{

        BroadcastExecutionHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Intent intent = msg.getData().getParcelable(BUNDLE_INTENT_KEY);
            if(intent == null){
                return;
            }

            String action = intent.getAction();
            String resolvedType = intent.resolveTypeIfNeeded(appContext.getContentResolver());
            Uri data = intent.getData();
            String scheme = intent.getScheme();
            Set<String> categories = intent.getCategories();
            List<ReceiverRecord> receiverList;
            PriorityQueue<BroadcastRecord> receivedQueue = new PriorityQueue<>(INITIAL_QUEUE_CAPACITY, new BroadcastPriorityComparator());

            // Matching is done under the lock, while onReceive runs after it is released. This
            // means callbacks do not block registration from other threads, and a receiver
            // unregistering during delivery does not modify the list being iterated.
            synchronized (receiverMap){
                receiverList = actionsMap.get(action);
                if(receiverList == null || receiverList.isEmpty()){
                    return;
                }

                for(ReceiverRecord rec: receiverList){
                    // The last argument is only a log tag. A negative result means no match.
                    int match = rec.filter.match(action,
                            resolvedType,
                            scheme,
                            data,
                            categories,
                            LanvodexLocalBroadcastManager.this.getClass().getName());
                    if(match >= 0){
                        receivedQueue.add(new BroadcastRecord(rec.receiver, rec.filter.getPriority()));
                    }
                }
            }

            BroadcastRecord record;
            String resultData = null;
            int resultCode = 0;
            Bundle result = new Bundle();

            // Ordered delivery: each receiver starts with the result data, code and extras left by
            // the previous one. The first starts with null, 0 and an empty Bundle.
            while ((record = receivedQueue.poll()) != null){
                record.receiver.setLocalResultData(resultData);
                record.receiver.setLocalResultCode(resultCode);
                record.receiver.setLocalResultExtras(result);
                record.receiver.onReceive(appContext, intent);
                // Aborting stops delivery to all lower-priority receivers.
                if(record.receiver.wasLocalBroadcastAborted()){
                    break;
                }
                resultData = record.receiver.getLocalResultData();
                resultCode = record.receiver.getLocalResultCode();
                result = record.receiver.getLocalResultExtras();
            }
        }
    }

    private LanvodexLocalBroadcastManager(@NonNull final Context context) {
        // Only the application context is kept, so no shorter-lived context is retained by the
        // singleton.
        appContext = context.getApplicationContext();
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        createBroadcastHandler();
    }

    private void createBroadcastHandler(){
        HandlerThread handlerThread = new HandlerThread("LanvodexLocalBroadcastManager");
        handlerThreadRef.set(handlerThread);
        // The thread must be started before getLooper(), which waits until the looper exists.
        handlerThread.start();
        BroadcastExecutionHandler broadcastHandler = new BroadcastExecutionHandler(handlerThread.getLooper());
        broadcastHandlerRef.set(broadcastHandler);
    }

    public static synchronized LanvodexLocalBroadcastManager getInstance(@NonNull final Context context) {
        // The first caller's context creates the instance. Contexts passed later are ignored.
        if (lanvodexLocalBroadcastManager == null) {
            lanvodexLocalBroadcastManager = new LanvodexLocalBroadcastManager(context.getApplicationContext());
        }
        return lanvodexLocalBroadcastManager;
    }

    /**
     * Returns the {@link Looper} on which the broadcast messages are delivered asynchronously.
     * @return {@link Looper} on which the broadcast messages are delivered asynchronously.
     */
    public Looper getLooper() {
        HandlerThread broadcastThread = handlerThreadRef.get();
        return broadcastThread != null ? broadcastThread.getLooper(): null;
    }

    /**
     * Register a receive for any local broadcasts that match the given IntentFilter.
     * @param receiver The LocalBroadcastReceiver to handle the broadcast.
     * @param filter Selects the Intent broadcasts to be received.
     *
     * @see #unregisterReceiver
     */
    public void registerReceiver(LocalBroadcastReceiver receiver, IntentFilter filter) {

        // Null receiver or filter is silently ignored.
        if (receiver == null || filter == null) {
            return;
        }

        // Registered both with the androidx manager, which sendBroadcast uses, and in the local
        // maps used by the ordered handler.
        localBroadcastManager.registerReceiver(receiver,filter);
        registerReceiverLocally(receiver, filter);

    }

    private void registerReceiverLocally(LocalBroadcastReceiver receiver, IntentFilter filter){
        synchronized (receiverMap){
            // Registering again adds another filter and another record. unregisterReceiver removes
            // all of them at once.
            addToReceiverMap(receiver, filter);
            addToActionsMap(receiver, filter);
        }
    }

    private void addToActionsMap(LocalBroadcastReceiver receiver, IntentFilter filter){
        ReceiverRecord receiverRecord = new ReceiverRecord(receiver, filter);
        List<ReceiverRecord> receivedRecords;
        String action;
        int countActions = filter.countActions();

        // A filter with no actions adds nothing here, so the receiver is never matched by the
        // ordered handler.
        for(int i = 0; i < countActions; i++) {
            action = filter.getAction(i);
            receivedRecords = actionsMap.get(action);
            if(receivedRecords == null) {
                receivedRecords = new ArrayList<>();
                actionsMap.put(action, receivedRecords);
            }
            receivedRecords.add(receiverRecord);
        }
    }

    private void addToReceiverMap(BroadcastReceiver receiver, IntentFilter filter){
        List<IntentFilter> receivedFilters = receiverMap.get(receiver);
        if(receivedFilters == null) {
            receivedFilters = new ArrayList<>();
            receiverMap.put(receiver, receivedFilters);
        }
        receivedFilters.add(filter);
    }

    /**
     * Unregister a previously registered receiver.  <em>All</em>
     * filters that have been registered for this receiver will be removed.
     *
     * @param receiver The receiver to unregister.
     *
     * @see #registerReceiver
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        if(receiver == null){
            return;
        }

        // Removes the receiver from the androidx manager and the local maps together, mirroring
        // registerReceiver.
        localBroadcastManager.unregisterReceiver(receiver);
        unregisterReceiverLocally(receiver);
    }

    private void unregisterReceiverLocally(BroadcastReceiver receiver){
        if(receiver == null){
            return;
        }
        Set<String> actions;
        List<IntentFilter> filterList;

        synchronized (receiverMap) {
            // Removing from receiverMap yields the filters whose actions need cleaning. An unknown
            // receiver returns null and nothing else changes.
            filterList = receiverMap.remove(receiver);
            if (filterList != null) {
                // A set, so an action shared by several filters is scanned only once.
                actions = getAllActions(filterList);
                removeFromActionsMap(actions, receiver);
            }
        }
    }

    private void removeFromActionsMap(Set<String> actions, BroadcastReceiver receiver){
        Iterator<ReceiverRecord> receiverRecordIterator;
        List<ReceiverRecord> receivers;

        for(String action: actions) {
            receivers = actionsMap.get(action);
            receiverRecordIterator = receivers.iterator();
            while (receiverRecordIterator.hasNext()){
                ReceiverRecord rec = receiverRecordIterator.next();
                // Identity comparison removes every record of this receiver under the action.
                // Emptied lists stay in actionsMap, and handleMessage treats them as absent.
                if(rec.receiver == receiver) {
                    receiverRecordIterator.remove();
                }
            }
        }
    }

    private Set<String> getAllActions(List<IntentFilter> filters){
        Set<String> actions = new HashSet<>();
        for(IntentFilter filter: filters){
            int countActions = filter.countActions();
            for (int i = 0; i < countActions; i++) {
                actions.add(filter.getAction(i));
            }
        }

        return actions;
    }

    /**
     * Broadcast the given intent to all interested BroadcastReceivers.  This
     * call is asynchronous; it returns immediately, and you will continue
     * executing while the receivers are run.
     *
     * @param intent The Intent to broadcast; all receivers matching this
     *               Intent will receive the broadcast.
     *
     */
    public boolean sendBroadcast(@NonNull Intent intent) {
        // Delivered through androidx LocalBroadcastManager, which returns whether any receiver
        // matched.
        return localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast the given intent to all interested BroadcastReceivers.  This
     * call is asynchronous; it returns immediately, and you will continue
     * executing while the receivers are run.
     *
     * @param intent The Intent to broadcast; all receivers matching this
     *               Intent will receive the broadcast.
     * @param receiverPermission Not enforced.
     */
    public void sendOrderedBroadcast(@NonNull Intent intent, String receiverPermission){
        // Sent as a normal androidx broadcast. Its boolean result is dropped.
        localBroadcastManager.sendBroadcast(intent);
    }
}
