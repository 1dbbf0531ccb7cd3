package com.norvibex.lanvodex.System;

/** Receives the named events it is subscribed to through {@link EventRegistry}. */
public interface EventListener {
    void onEvent(String theEvent, Object message);
}
