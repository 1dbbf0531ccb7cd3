package com.norvibex.lanvodex.ConversationDetailList;

/**
 * A screen that can open a one-to-one (hotline) conversation. isVariant tells callers which
 * flavour of the screen is showing (for example an edit-all profile), so they can adapt.
 */
public interface HotLineStarter {
    void enterHotline(String threadId);

    boolean isVariant();
}
