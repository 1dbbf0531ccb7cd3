/*
 * Produces retry wait times: a positive header delay wins; otherwise each call returns the current
 * delay and grows it by multiplier plus jitter, capped near the maximum.
 */
package com.norvibex.lanvodex.Network.NetworkUpload;

import java.util.Random;

final class UploadRetryBackoff {

    private final int initialMs;
    private final int multiplier;
    private final int maxMs;
    private final Random random;

    private long errorDelayMs;

    UploadRetryBackoff(int initialMs, int multiplier, int maxMs, Random random) {
        // At least 1, because Random.nextInt needs a positive bound.
        this.initialMs = Math.max(1, initialMs);
        this.multiplier = Math.max(1, multiplier);
        this.maxMs = Math.max(this.initialMs, maxMs);
        this.random = random;
        this.errorDelayMs = this.initialMs;
    }

    long nextDelayMs(int headerRetryMs) {
        if (headerRetryMs > 0) {
            return headerRetryMs;
        }

        long current = errorDelayMs;
        long next = current * multiplier + random.nextInt(initialMs);
        // E.g. initial 100 and multiplier 2 return 100, then 200 to 299; once past the cap, maxMs
        // plus jitter is stored.
        errorDelayMs = next > maxMs ? maxMs + random.nextInt(initialMs) : next;
        return current;
    }
}
