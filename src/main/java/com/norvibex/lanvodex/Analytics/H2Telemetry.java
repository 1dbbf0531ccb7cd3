package com.norvibex.lanvodex.Analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;

import org.json.JSONObject;

/**
 * HTTP/2 recovery telemetry, sent to Mixpanel.
 *
 * Single sink: production sends through LanvodexApplication's Mixpanel
 * tracking; tests substitute a collector via sinkForTest.
 */
public final class H2Telemetry {

    // Event names.
    public static final String EV_STREAM_RECOVERED = "h2_stream_recovered";
    public static final String EV_STREAM_PARKED = "h2_stream_parked";
    public static final String EV_STREAM_REOPEN = "h2_stream_reopen";
    public static final String EV_STREAM_REJOIN = "h2_stream_rejoin";
    public static final String EV_GET_BODY_503 = "get_body_503";
    public static final String EV_GET_BODY_BACKOFF = "get_body_backoff";
    public static final String EV_PUSH_TRIPWIRE = "h2_push_tripwire";

    // Property keys.
    public static final String P_WHY = "why";
    public static final String P_ATTEMPTS = "attempts";
    public static final String P_OUTCOME = "outcome";
    public static final String P_GAP_S = "gap_s";
    public static final String P_VIA = "via";
    public static final String P_CODE = "code";
    public static final String P_RETRY_AFTER_S = "retry_after_s";
    public static final String P_ATTEMPT = "attempt";
    public static final String P_WAIT_S = "wait_s";

    // Property values.
    public static final String WHY_WAKE_EXHAUSTED = "wake_exhausted";
    public static final String WHY_TRIPWIRE_EXHAUSTED = "tripwire_exhausted";
    public static final String WHY_STALE_WAKE = "stale_wake";
    public static final String WHY_NETWORK_BACK = "network_back";
    public static final String WHY_STREAM_END = "stream_end";
    public static final String WHY_TRIPWIRE = "tripwire";
    public static final String WHY_402 = "402";
    public static final String WHY_EXHAUSTED = "exhausted";
    public static final String OUTCOME_PROGRESSING = "progressing";
    public static final String OUTCOME_REBUILD = "rebuild";
    public static final String VIA_REOPEN = "reopen";
    public static final String VIA_REJOIN = "rejoin";

    /**
     * Per-test substitute for the production Mixpanel sink. Test code
     * sets this before triggering H2 work and unsets after; null means
     * production. Volatile so the test thread's write is visible to
     * the worker thread without explicit synchronization.
     */
    @VisibleForTesting
    public static volatile Sink sinkForTest = null;

    public interface Sink {
        void track(@NonNull String name, @NonNull JSONObject props);
    }

    /**
     * With no application instance the event is dropped without any error.
     */
    private static final Sink PRODUCTION = (name, props) -> {
        LanvodexApplication app = LanvodexApplication.getInstance();
        if (app != null) {
            app.trackMixPanelEvent(name, props);
        }
    };

    private static final RVLog logger = new RVLog("H2Telemetry");

    private H2Telemetry() {}

    /**
     * Route one telemetry event through the test sink (when set) or the
     * production Mixpanel sink. propsKv is a flat key-value sequence:
     * track(name, K1, V1, K2, V2, ...). Values are stringified via
     * String.valueOf so callers can pass ints / booleans without a manual
     * unbox dance.
     */
    public static void track(@NonNull String name, @Nullable Object... propsKv) {
        // A null or empty propsKv still sends the event, with an empty props object.
        JSONObject props = new JSONObject();
        if (propsKv != null) {
            // Pairs are read two at a time, so a trailing unpaired key is dropped. With five
            // arguments, only indexes 0 to 3 are used and index 4 is ignored.
            for (int i = 0; i + 1 < propsKv.length; i += 2) {
                Object k = propsKv[i];
                Object v = propsKv[i + 1];
                // A pair with a null key or a null value is skipped entirely rather than written
                // as "null".
                if (k != null && v != null) {
                    try {
                        // Every value is sent as a string, so 3 becomes "3" and true becomes
                        // "true". A repeated key overwrites the earlier value.
                        props.put(String.valueOf(k), String.valueOf(v));
                    } catch (Exception e) {
                        // org.json put only fails on null key — guarded above.
                    }
                }
            }
        }
        // The volatile field is read once, so the null check and the call use the same sink even
        // if a test swaps it in between.
        Sink s = sinkForTest;
        (s != null ? s : PRODUCTION).track(name, props);
    }

    /** Set the per-user transport property (h2 or spdy) in Firebase,
     * or report it to the test sink when one is set. */
    public static void setTransportUserProperty(boolean useH2) {
        String value = useH2 ? "h2" : "spdy";
        // Same single read of the volatile as in track().
        Sink s = sinkForTest;
        if (s != null) {
            try {
                s.track("user_property:transport", new JSONObject().put("value", value));
            } catch (Exception ignore) {}
            // Returning here keeps test runs from ever writing the Firebase property.
            return;
        }
        LanvodexApplication app = LanvodexApplication.getInstance();
        if (app != null) {
            app.setFirebaseUserProperty("transport", value);
        }
    }

    /** Per-user custom property name. */
    public static final String USER_PROP_TRANSPORT = "transport";
}
