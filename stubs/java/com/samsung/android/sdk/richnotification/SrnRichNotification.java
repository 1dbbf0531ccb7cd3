// Stand-in for the Samsung Rich Notification SDK's SrnRichNotification (vendor jar): the content of one wearable notification.
package com.samsung.android.sdk.richnotification;

import android.content.Context;

import com.samsung.android.sdk.richnotification.templates.SrnStandardSecondaryTemplate;
import com.samsung.android.sdk.richnotification.templates.SrnStandardTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SrnRichNotification {
    private final UUID id = UUID.randomUUID();
    private String title;
    private SrnImageAsset icon;
    private SrnStandardTemplate primaryTemplate;
    private SrnStandardSecondaryTemplate secondaryTemplate;
    private final List<SrnAction> actions = new ArrayList<>();

    public SrnRichNotification(Context context) {
    }

    public UUID getId() {
        return id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(SrnImageAsset icon) {
        this.icon = icon;
    }

    public void setPrimaryTemplate(SrnStandardTemplate template) {
        this.primaryTemplate = template;
    }

    public void setSecondaryTemplate(SrnStandardSecondaryTemplate template) {
        this.secondaryTemplate = template;
    }

    public void addAction(SrnAction action) {
        actions.add(action);
    }
}
