package com.norvibex.lanvodex.System;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/** Keeps, per event name, the listeners subscribed to it. */
public final class EventRegistry {

    private static final Map<String, Set<EventListener>> subscribers = new ConcurrentHashMap<>();

    private EventRegistry() {
    }

    /** Subscribes (subscribed true) or unsubscribes (false) the listener for the named event. */
    public static void setSubscribed(EventListener listener, String theEvent, boolean subscribed) {
        if (subscribed) {
            subscribers.computeIfAbsent(theEvent, k -> new CopyOnWriteArraySet<>()).add(listener);
        } else {
            Set<EventListener> listeners = subscribers.get(theEvent);
            if (listeners != null) {
                listeners.remove(listener);
            }
        }
    }
}
