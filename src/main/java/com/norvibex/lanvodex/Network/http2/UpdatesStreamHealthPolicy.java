package com.norvibex.lanvodex.Network.http2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.function.LongSupplier;

/**
 * Client-side policy for keeping the HTTP/2 updates stream alive across stalls,
 * network loss and wake gaps. This class decides:
 *
 * <ul>
 *   <li>whether the receipt tripwire should rebuild the stream;</li>
 *   <li>how a stream END is reopened, with bounded linear backoff
 *       (2s, 4s, ..., 60s cap), escalating to a rejoin after
 *       {@value #MAX_REOPENS_PER_EPISODE} reopens;</li>
 *   <li>that a 402 goes straight to rejoin;</li>
 *   <li>what to do on wake, based on the age of the last processed receipt.</li>
 * </ul>
 *
 * This class performs no I/O. Time comes from the injected LongSupplier clock.
 */
public final class UpdatesStreamHealthPolicy {

    /** Reopens within one episode before escalating to rejoin. */
    public static final int MAX_REOPENS_PER_EPISODE = 2;
    /** Linear reopen backoff: 2s, 4s, ..., capped. */
    public static final long REOPEN_STEP_MS = 2_000;
    /**
     * With MAX_REOPENS_PER_EPISODE at 2, the delays in use are only 2s and 4s. The 60s cap is
     * first reached at attempt 30.
     */
    public static final long MAX_REOPEN_DELAY_MS = 60_000;
    public static final long PUSH_TRIPWIRE_GRACE_MS = 3_000;
    /** Last processed receipt younger than this counts as fresh. */
    public static final long FRESH_WINDOW_MS = 75_000;
    /** A stream opened less ago than this is treated as young on wake. */
    public static final long YOUNG_STREAM_MS = 5_000;

    /**
     * This is checked before the online test and the budget, so a 402 rejoins even while offline.
     */
    public static final int HTTP_PAYMENT_REQUIRED = 402;

    /** How an episode was (or is being) recovered. */
    public static final String VIA_REOPEN = "reopen";
    public static final String VIA_REJOIN = "rejoin";

    public enum WakeAction { NOT_H2, STREAM_CLOSED, FRESH, YOUNG, NO_NETWORK, REOPEN, REJOIN_EXHAUSTED }
    public enum EndAction { IGNORE_NOT_H2, REOPEN, PARK, REJOIN_402, REJOIN_EXHAUSTED }
    public enum TripwireAction { NOT_H2, NOT_ONLINE, DELIVERED, PROGRESSING, REBUILD }

    /** Transport-tripwire decision. Delivery is evaluated before progress. */
    public static TripwireAction decideTripwire(boolean isH2,
                                                boolean isOnline,
                                                boolean delivered,
                                                int generationAtRebuild,
                                                int generationNow) {
        if (!isH2) return TripwireAction.NOT_H2;
        if (!isOnline) return TripwireAction.NOT_ONLINE;
        if (delivered) return TripwireAction.DELIVERED;
        // Any change in generation, not only an increase, means onStreamOpened ran after
        // generationAtRebuild was captured, so no rebuild happens.
        if (generationNow != generationAtRebuild) return TripwireAction.PROGRESSING;
        return TripwireAction.REBUILD;
    }

    /** Reopen attempt N (1-based) waits this long. */
    public static long reopenDelayMs(int attempt) {
        // An attempt of 0 or less means no wait.
        if (attempt <= 0) return 0;
        // The long cast keeps a large attempt from overflowing int. Attempt 3 waits 6_000 ms;
        // attempt 31 would give 62_000 and is capped to 60_000.
        return Math.min((long) attempt * REOPEN_STEP_MS, MAX_REOPEN_DELAY_MS);
    }

    /** A closed episode: how it was recovered and how long it lasted. */
    public static final class Recovery {
        @NonNull
        public final String via;
        public final long gapMs;

        Recovery(@NonNull String via, long gapMs) {
            this.via = via;
            this.gapMs = gapMs;
        }

        @Override
        public String toString() {
            return "recovered via " + via + " after " + gapMs + " ms";
        }
    }

    /** Outcome of a stream-end. For EndAction.REOPEN the caller waits
     *  delayMs before reopening; otherwise delayMs is 0. */
    public static final class EndDecision {
        @NonNull
        public final EndAction action;
        public final long delayMs;
        /** Reopen attempt number for REOPEN, spent attempts for rejoins, 0 otherwise. */
        public final int attempt;

        EndDecision(@NonNull EndAction action, long delayMs, int attempt) {
            this.action = action;
            this.delayMs = delayMs;
            this.attempt = attempt;
        }

        @Override
        public String toString() {
            return action + (action == EndAction.REOPEN
                    ? " in " + delayMs + " ms (attempt " + attempt + "/" + MAX_REOPENS_PER_EPISODE + ")"
                    : "");
        }
    }

    private final LongSupplier clock;

    /**
     * -1 marks "never opened", and episodeSinceMs uses the same marker. Clock readings must be
     * non-negative, or they are read as this marker.
     */
    private long streamOpenedAtMs = -1;
    private int reopenAttempts = 0;
    /** Number of stream opens observed. */
    private int generation = 0;
    /** A reopen is wanted but has not been issued yet. */
    private boolean reopenPending = false;
    /** Start of the current disruption episode, or -1 if none is open. */
    private long episodeSinceMs = -1;
    @Nullable
    private String episodeVia = null;

    /**
     * @param clock millisecond source; only deltas are used.
     */
    public UpdatesStreamHealthPolicy(@NonNull LongSupplier clock) {
        this.clock = clock;
    }

    /** A stream was opened. Returns the new generation. */
    public synchronized int onStreamOpened() {
        // This clears the pending reopen but leaves the budget and the episode alone. Only a
        // received object resets those, so a stream that opens and delivers nothing still counts
        // toward exhaustion.
        streamOpenedAtMs = clock.getAsLong();
        reopenPending = false;
        // The first open returns 1. reset() leaves generation untouched, so tripwire comparisons
        // stay valid across resets.
        return ++generation;
    }

    /**
     * An object arrived on the stream: the reopen budget is reset. Returns the
     * closed episode, or null when no episode was open.
     */
    @Nullable
    public synchronized Recovery onObjectReceived() {
        // The budget is reset even when no episode is open.
        reopenAttempts = 0;
        if (episodeSinceMs < 0) return null;
        Recovery recovery = new Recovery(episodeVia != null ? episodeVia : VIA_REOPEN,
                clock.getAsLong() - episodeSinceMs);
        episodeSinceMs = -1;
        episodeVia = null;
        return recovery;
    }

    /** The session was joined; an open episode is attributed to the rejoin. */
    public synchronized void onSessionJoined() {
        reopenAttempts = 0;
        reopenPending = false;
        // This only relabels an open episode. A join with no episode open starts nothing.
        if (episodeSinceMs >= 0) episodeVia = VIA_REJOIN;
    }

    /** A reopen was issued: consumes one attempt and opens an episode. */
    public synchronized void noteReopenIssued() {
        // The count is not capped here. Once attempts reach MAX_REOPENS_PER_EPISODE, decideOnWake
        // answers REJOIN_EXHAUSTED. reopenPending is left as it is.
        reopenAttempts++;
        openEpisode(VIA_REOPEN);
    }

    public synchronized int generation() {
        return generation;
    }

    /** Reopen attempts spent since the last received object. */
    public synchronized int reopenAttempts() {
        return reopenAttempts;
    }

    /** A reopen was wanted but not issued. */
    public synchronized boolean isReopenPending() {
        return reopenPending;
    }

    /** Age of the current stream in ms, or -1 if none has opened yet. */
    public synchronized long streamAgeMs() {
        return streamOpenedAtMs < 0 ? -1 : clock.getAsLong() - streamOpenedAtMs;
    }

    /**
     * Decide what to do after the client wakes up.
     *
     * @param isH2            the updates stream uses the h2 path
     * @param streamOpen      a stream is currently open
     * @param lastReceiptMs   time of the last processed receipt
     * @param nowMs           current clock reading
     * @param online          the network is available now
     */
    public synchronized WakeAction decideOnWake(boolean isH2,
                                                boolean streamOpen,
                                                long lastReceiptMs,
                                                long nowMs,
                                                boolean online) {
        if (!isH2) return WakeAction.NOT_H2;
        if (!streamOpen) return WakeAction.STREAM_CLOSED;
        // Freshness uses the caller's nowMs, while stream age below uses the injected clock. A
        // fresh receipt wins even when offline.
        if (isReceiptFresh(lastReceiptMs, nowMs)) return WakeAction.FRESH;
        long ageMs = streamAgeMs();
        // An age of -1 (no stream opened yet) is never young.
        if (ageMs >= 0 && ageMs < YOUNG_STREAM_MS) return WakeAction.YOUNG;
        // Offline is checked only after freshness and youth, and it spends no attempt.
        if (!online) return WakeAction.NO_NETWORK;
        if (reopenAttempts >= MAX_REOPENS_PER_EPISODE) return WakeAction.REJOIN_EXHAUSTED;
        return WakeAction.REOPEN;
    }

    /**
     * Records a rejoin after an exhausted wake decision: resets the budget and
     * opens a rejoin episode. Returns the attempts that had been spent.
     */
    public synchronized int noteRejoinForExhaustedWake() {
        int exhaustedRungs = reopenAttempts;
        reopenAttempts = 0;
        reopenPending = false;
        openEpisode(VIA_REJOIN);
        return exhaustedRungs;
    }

    /** True when a pending reopen can be issued now. */
    public synchronized boolean canReopenNow(boolean isH2, boolean streamOpen, boolean online) {
        return isH2 && !streamOpen && online && reopenPending;
    }

    /** Tripwire rebuild decision: the wake logic without a receipt age. */
    public synchronized WakeAction decideOnTripwireRebuild(boolean streamOpen, boolean online) {
        // A lastReceiptMs of 0 never counts as fresh, so the FRESH step is skipped. Passing isH2
        // as true skips NOT_H2.
        return decideOnWake(true, streamOpen, 0L, 0L, online);
    }

    /** Decide what to do when the stream ends. */
    public synchronized EndDecision decideOnStreamEnd(boolean isH2, int statusCode, boolean online) {
        if (!isH2) {
            return new EndDecision(EndAction.IGNORE_NOT_H2, 0, 0);
        }
        if (statusCode == HTTP_PAYMENT_REQUIRED) {
            // The returned attempt is the number spent before the 402, e.g. 1 after one reopen.
            int spentOnDeadDoor = reopenAttempts;
            reopenAttempts = 0;
            reopenPending = false;
            openEpisode(VIA_REJOIN);
            return new EndDecision(EndAction.REJOIN_402, 0, spentOnDeadDoor);
        }
        if (!online) {
            // Park: no attempt is consumed while offline.
            reopenPending = true;
            // This opens or keeps the episode, so offline time is included in the eventual gapMs.
            openEpisode(VIA_REOPEN);
            return new EndDecision(EndAction.PARK, 0, 0);
        }
        // Take three online ends in a row with no object between them. The first gives REOPEN
        // attempt 1 in 2_000 ms, the second attempt 2 in 4_000 ms, and the third REJOIN_EXHAUSTED
        // reporting 2.
        if (reopenAttempts >= MAX_REOPENS_PER_EPISODE) {
            int spentAttempts = reopenAttempts;
            reopenAttempts = 0;
            reopenPending = false;
            openEpisode(VIA_REJOIN);
            return new EndDecision(EndAction.REJOIN_EXHAUSTED, 0, spentAttempts);
        }
        // The count is incremented before the delay is computed, so the first reopen waits 2_000
        // ms, not 0.
        reopenAttempts++;
        reopenPending = true;
        openEpisode(VIA_REOPEN);
        return new EndDecision(EndAction.REOPEN, reopenDelayMs(reopenAttempts), reopenAttempts);
    }

    /** Opens an episode if none is open; re-decisions keep its start time. */
    private void openEpisode(@NonNull String via) {
        // Re-decisions keep the first start time, but via is overwritten. An episode begun by a
        // reopen and ended by a rejoin therefore reports "rejoin".
        if (episodeSinceMs < 0) episodeSinceMs = clock.getAsLong();
        episodeVia = via;
    }

    /**
     * This clears everything except generation.
     */
    public synchronized void reset() {
        streamOpenedAtMs = -1;
        reopenAttempts = 0;
        reopenPending = false;
        episodeSinceMs = -1;
        episodeVia = null;
    }

    /** True iff a receipt was processed within FRESH_WINDOW_MS. */
    public static boolean isReceiptFresh(long lastReceiptMs, long nowMs) {
        // The bound is inclusive, so a receipt exactly 75_000 ms old is fresh. A lastReceiptMs of
        // 0 or less means none. A receipt later than nowMs also counts as fresh.
        return lastReceiptMs > 0 && nowMs - lastReceiptMs <= FRESH_WINDOW_MS;
    }
}
