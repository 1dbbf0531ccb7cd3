/*
 * Delivers one message to one observer on the broker's executor, and skips delivery when the two
 * filters disagree.
 */
package com.norvibex.lanvodex.System;

import com.norvibex.lanvodex.Utils.RVLog;

class HandleMessageRunnable implements Runnable {
    QueuedMessage msg;
    NativeMessageObserver observer;
    String observerFilter;
    static RVLog logger = MessageBroker.logger;

    public HandleMessageRunnable(NativeMessageObserver observer, QueuedMessage msg, String observerFilter) {
        this.msg = msg;
        this.observer = observer;
        this.observerFilter = observerFilter;
    }

    public HandleMessageRunnable(NativeMessageObserver observer, String key, Object data, String filter, String observerFilter) {
        this.msg = new QueuedMessage(key, data, filter);
        this.observer = observer;
        this.observerFilter = observerFilter;
    }

    @Override
    public void run() {
        // A null message filter reaches every observer; otherwise the observer's filter must equal
        // it, so a message with filter "a" skips observers with filter "b" or with no filter at
        // all.
        if (msg.filter != null && !msg.filter.equals(observerFilter)) {
            return;
        }
        observer.handleMessage(msg.key, msg.data);
    }
}
