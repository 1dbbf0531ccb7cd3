package com.norvibex.lanvodex.Network;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * Rate-limits "get_body" retries.
 * <ul>
 *   <li>An HTTP 503 schedules a backoff clamped to {@code [MIN_503_BACKOFF_MS, MAX_503_BACKOFF_MS]}
 *       (default {@code DEFAULT_503_BACKOFF_MS} when no value is given).
 *   <li>A 503 on {@code get_body} bypasses the pause list while the policy is enabled.
 *   <li>A fetch that ends without byte progress schedules an exponential backoff
 *       {@code min(2^failures * 1000, 60s)}.
 * </ul>
 * Expired backoff entries are removed lazily.
 */
public final class GetBodyRetryPolicy
{

    public static final String GET_BODY_ENDPOINT = "get_body";

    public static final int HTTP_UNAVAILABLE = 503;
    public static final long DEFAULT_503_BACKOFF_MS = 60_000L;
    public static final long MIN_503_BACKOFF_MS = 5_000L;
    public static final long MAX_503_BACKOFF_MS = 300_000L;
    public static final long STALE_MARK_MS = 600_000L;
    public static final long MAX_NO_PROGRESS_BACKOFF_MS = 60_000L;
    private static final int MAX_NO_PROGRESS_FAILURES = 6;

    private final BooleanSupplier enabled;
    /**
     * The clock is injected so tests can control time. forActiveSession uses elapsedRealtime,
     * which is monotonic and does not move with wall-clock changes.
     */
    private final LongSupplier clock;

    /**
     * Marks live in a plain HashMap guarded by the synchronized methods. The other maps are
     * concurrent because backoffRemainingMs reads and trims them without the lock. startBytes of
     * the first fetch is the baseline for every overlapping fetch.
     */
    private static final class FetchMark
    {
        final long startBytes;
        final long startedAtMs;
        int inFlight = 1;

        FetchMark(long startBytes, long startedAtMs)
        {
            this.startBytes = startBytes;
            this.startedAtMs = startedAtMs;
        }
    }

    /** endpoint -> active fetch mark (in-flight count). */
    private final Map<String, FetchMark> fetchMarks = new HashMap<>();
    /** endpoint -> consecutive fetches without byte progress. */
    private final Map<String, Integer> noProgressCounts = new ConcurrentHashMap<>();
    /** endpoint -> no-progress backoff expiry (clock ms). */
    private final Map<String, Long> noProgressUntilMs = new ConcurrentHashMap<>();
    /** endpoint -> 503 backoff expiry (clock ms). */
    private final Map<String, Long> serverUntilMs = new ConcurrentHashMap<>();

    public GetBodyRetryPolicy(@NonNull BooleanSupplier enabled, @NonNull LongSupplier clock)
    {
        this.enabled = enabled;
        this.clock = clock;
    }

    /** Policy enabled while {@link RVNetClient}'s HTTP/2 session is active. */
    public static GetBodyRetryPolicy forActiveSession()
    {
        return new GetBodyRetryPolicy(
                () -> RVNetClient.getInstance().isHttp2SessionActive(),
                SystemClock::elapsedRealtime);
    }

    public boolean isEnabled()
    {
        return enabled.getAsBoolean();
    }

    /** The player is stopped on failure only while the policy is disabled. */
    public boolean shouldStopPlayerOnFailure()
    {
        return !isEnabled();
    }

    /** A 503 on {@code get_body} bypasses the pause list. */
    public boolean bypassesPauseListFor503(@Nullable String endpoint, int statusCode)
    {
        return bypassesPauseListFor503(endpoint, statusCode, isEnabled());
    }

    /** Pure overload. */
    public static boolean bypassesPauseListFor503(@Nullable String endpoint, int statusCode,
                                                  boolean featureEnabled)
    {
        return featureEnabled
                && statusCode == HTTP_UNAVAILABLE
                && GET_BODY_ENDPOINT.equals(endpoint);
    }

    /** Automatic fetches are skipped while a backoff is pending. */
    public boolean shouldSkipAutomaticFetch(@Nullable String endpoint)
    {
        return isEnabled() && backoffRemainingMs(endpoint) > 0;
    }

    public long backoffRemainingMs(@Nullable String endpoint)
    {
        if (endpoint == null)
        {
            return 0;
        }
        long now = clock.getAsLong();
        // The longer of the two pending backoffs wins.
        return Math.max(
                remainingMs(noProgressUntilMs, endpoint, now),
                remainingMs(serverUntilMs, endpoint, now));
    }

    private static long remainingMs(Map<String, Long> map, String endpoint, long nowMs)
    {
        Long until = map.get(endpoint);
        if (until == null)
        {
            return 0;
        }
        long remaining = until - nowMs;
        if (remaining <= 0)
        {
            // Removal succeeds only if the stored value is still this one, so an extension written
            // concurrently is kept.
            map.remove(endpoint, until);
            return 0;
        }
        return remaining;
    }

    /** Marks the start of a fetch; a stale mark without byte progress is replaced. */
    public synchronized void recordFetchStart(@Nullable String endpoint, long currentBytes)
    {
        // While disabled no mark is taken, so the matching recordFetchEnd cannot schedule a
        // no-progress backoff.
        if (endpoint == null || !isEnabled())
        {
            return;
        }
        long now = clock.getAsLong();
        FetchMark mark = fetchMarks.get(endpoint);
        // A fresh baseline is taken when there is no mark, or when the mark is older than
        // STALE_MARK_MS (600,000 ms) and bytes have not advanced. Otherwise the fetch joins the
        // mark and keeps its startBytes.
        if (mark == null || (now - mark.startedAtMs > STALE_MARK_MS && currentBytes <= mark.startBytes))
        {
            mark = new FetchMark(currentBytes, now);
            fetchMarks.put(endpoint, mark);
        }
        else
        {
            mark.inFlight += 1;
        }
    }

    /** Releases the mark without scheduling a backoff. */
    public synchronized void recordFetchAbandoned(@Nullable String endpoint)
    {
        if (endpoint == null)
        {
            return;
        }
        FetchMark mark = fetchMarks.get(endpoint);
        if (mark == null)
        {
            return;
        }
        mark.inFlight -= 1;
        if (mark.inFlight <= 0)
        {
            fetchMarks.remove(endpoint);
        }
    }

    /**
     * @param bytesAfter latest byte count of the fetch
     * @param httpStatus response status code
     * @param retryAfterMs requested 503 backoff (ms), 0 or less for the default
     * @return the backoff in ms this call scheduled (0 when bytes advanced, disabled, or nothing
     *         was scheduled)
     */
    public synchronized long recordFetchEnd(@Nullable String endpoint,
                                            long bytesAfter,
                                            int httpStatus,
                                            int retryAfterMs)
    {
        if (endpoint == null)
        {
            return 0L;
        }
        FetchMark mark = fetchMarks.get(endpoint);
        // Without a mark (started while disabled, or already abandoned), the call counts as last
        // in flight. No no-progress backoff follows, but a 503 still applies.
        boolean isLastInFlight = true;
        if (mark != null)
        {
            mark.inFlight -= 1;
            isLastInFlight = mark.inFlight <= 0;
            if (isLastInFlight)
            {
                fetchMarks.remove(endpoint);
            }
        }

        // The mark bookkeeping above runs even while disabled, so in-flight counts stay balanced.
        if (!isEnabled())
        {
            return 0L;
        }

        long now = clock.getAsLong();
        boolean advancedBytes = mark != null && bytesAfter > mark.startBytes;
        long noProgressBackoff = 0L;
        if (advancedBytes)
        {
            noProgressCounts.remove(endpoint);
            noProgressUntilMs.remove(endpoint);
        }
        else if (mark != null && isLastInFlight)
        {
            // Only the last overlapping fetch records a failure, so N parallel fetches without
            // progress add one failure, not N.
            int failures = noProgressCounts.merge(endpoint, 1, Integer::sum);
            noProgressBackoff = noProgressBackoffMs(failures);
            // merge with max never shortens a backoff that is already pending.
            noProgressUntilMs.merge(endpoint, now + noProgressBackoff, Math::max);
        }

        if (httpStatus == HTTP_UNAVAILABLE)
        {
            // Example: 0 gives 60,000, 1,000 becomes 5,000, and 900,000 becomes 300,000.
            long backoffMs = clampRetryAfterMs(retryAfterMs);
            serverUntilMs.merge(endpoint, now + backoffMs, Math::max);
            return Math.max(noProgressBackoff, backoffMs);
        }
        return noProgressBackoff;
    }

    /**
     * Failures 1 to 5 give 2,000, 4,000, 8,000, 16,000 and 32,000 ms; 6 and above give 60,000 ms.
     * Checking the cap before the shift keeps 1000L << n from overflowing for large counts.
     */
    public static long noProgressBackoffMs(int failureCount)
    {
        if (failureCount <= 0)
        {
            return 0L;
        }
        if (failureCount >= MAX_NO_PROGRESS_FAILURES)
        {
            return MAX_NO_PROGRESS_BACKOFF_MS;
        }
        return Math.min(MAX_NO_PROGRESS_BACKOFF_MS, (1000L << failureCount));
    }

    public static long clampRetryAfterMs(int retryAfterMs)
    {
        // Zero and negative values fall back to the default before clamping.
        long retryAfter = retryAfterMs > 0 ? retryAfterMs : DEFAULT_503_BACKOFF_MS;
        return Math.max(MIN_503_BACKOFF_MS, Math.min(MAX_503_BACKOFF_MS, retryAfter));
    }

    /** Clears all marks and backoffs. */
    public synchronized void reset()
    {
        fetchMarks.clear();
        noProgressCounts.clear();
        noProgressUntilMs.clear();
        serverUntilMs.clear();
    }

    @VisibleForTesting
    int noProgressCount(@NonNull String endpoint)
    {
        Integer c = noProgressCounts.get(endpoint);
        return c == null ? 0 : c;
    }
}
