/*
 * Static helpers that open PurchaseProAiActivity at a chosen purchase slide, passing the caller's
 * "from" tag, a feature tag and the slide's ordinal as the "start_page" extra. Each public method
 * picks a PurchaseSlides entry, and most route through the enum overload, which takes the feature
 * tag from the slide's strMPEvent. The recall, admin control and download methods instead all open
 * the same slide and differ only by a fixed feature tag.
 */
package com.norvibex.lanvodex.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.norvibex.lanvodex.billing.PurchaseProAiActivity;
import com.norvibex.lanvodex.billing.PurchaseSlides;

public class BillingUtils {
    private static final RVLog logger = new RVLog("BillingUtils");

    /**
     * Recall, admin control and download share the PURCHASE_FULL_MESSAGE_CONTROL page, so only the
     * "feature" extra tells the purchase screen which of them launched it.
     */
    public static void navigateToPurchaseRecall(Activity fromActivity, String from) {
        navigateToSlide(fromActivity, from, PurchaseSlides.PURCHASE_FULL_MESSAGE_CONTROL.ordinal(),
                "recall");
    }

    public static void navigateToPurchaseAdminControl(Activity fromActivity, String from) {
        navigateToSlide(fromActivity, from, PurchaseSlides.PURCHASE_FULL_MESSAGE_CONTROL.ordinal(),
                "adminctrl");
    }

    public static void navigateToPurchaseDownload(Activity fromActivity, String from) {
        navigateToSlide(fromActivity, from, PurchaseSlides.PURCHASE_FULL_MESSAGE_CONTROL.ordinal(),
                "savemsgs");
    }

    public static void navigateToPurchaseBroadcast(Activity fromActivity, String from) {
        navigateToSlide(fromActivity, from, PurchaseSlides.PURCHASE_BROADCAST);
    }

    /**
     * The slide's ordinal becomes the start page, so reordering PurchaseSlides constants changes
     * which page each caller opens.
     */
    private static void navigateToSlide(Context fromActivity, String from, PurchaseSlides slide) {
        navigateToSlide(fromActivity, from, slide.ordinal(), slide.strMPEvent);
    }

    public static void navigateToPurchaseDataRetention(Activity fromActivity, String from) {
        navigateToSlide(fromActivity, from, PurchaseSlides.PURCHASE_DATA);
    }

    public static void navigateToPurchaseTranscription(@NonNull Context fromActivity, @NonNull String from) {
        navigateToSlide(fromActivity, from, PurchaseSlides.PURCHASE_TRANSCRIPTION);
    }

    public static void navigateToPurchaseExNotif(Activity fromActivity, String from) {
        navigateToSlide(fromActivity, from, PurchaseSlides.PURCHASE_EXNOTIF);
    }

    public static void navigateToPurchaseInterrupt(Activity fromActivity, String from) {
        navigateToSlide(fromActivity, from, PurchaseSlides.PURCHASE_INTERRUPT);
    }

    /**
     * All navigation ends here, so every launch carries the same three extras: "from", "feature"
     * and "start_page".
     */
    private static void navigateToSlide(Context fromActivity, String from, int slide,
                                        String feature) {
        Intent purchaseActivityIntent = new Intent(fromActivity, PurchaseProAiActivity.class);
        purchaseActivityIntent.putExtra("from", from);
        purchaseActivityIntent.putExtra("feature", feature);
        purchaseActivityIntent.putExtra("start_page", slide);
        fromActivity.startActivity(purchaseActivityIntent);
    }

    public static void navigateToPurchaseThemes(Activity fromActivity, String from) {
    }
}
