/*
 * Retry state for one request key. active and requestKey decide whether retries may happen,
 * attempts indexes backoffDelays, and revision and sequence let it reject retry tickets issued
 * before the last change.
 */
package app.tunnel;

import android.net.Network;

import java.util.List;

import app.util.ArrayUtils;
import app.checks.Checks;

public final class HealthTracker {
    /**
     * Backoff of 1, 2 and 4 seconds, chosen by attempt index; NetworkHealthRunnable falls back to
     * 30000 ms past the end of the list.
     */
    public static final List backoffDelays = ArrayUtils.asList(new Long[]{Long.valueOf(1000), Long.valueOf(2000), Long.valueOf(4000)});
    public String requestKey;
    public boolean active;
    public long revision;
    public long sequence;
    public int attempts;
    public int failures;

    /**
     * A ticket is still current only when the tracker is active, both keys equal str, the
     * generation and network match, and neither revision nor sequence has moved since the ticket
     * was issued.
     */
    public final boolean matches(RetryTicket retryTicket, String str, int i, Network network) {
        Checks.checkNotNullParameter(str, "key");
        return this.active && Checks.areEqual(this.requestKey, str) && retryTicket.requestKey.equals(str) && retryTicket.generation == i && Checks.areEqual(retryTicket.network, network) && retryTicket.revision == this.revision && retryTicket.sequence == this.sequence;
    }

    public final boolean canRetry(String str, boolean z) {
        Checks.checkNotNullParameter(str, "key");
        return !z && Checks.areEqual(this.requestKey, str) && this.active;
    }

    /**
     * When canRetry passes, bumping revision makes every ticket already issued fail matches, and
     * the counters restart.
     */
    public final void advance(String str, boolean z) {
        Checks.checkNotNullParameter(str, "key");
        if (!canRetry(str, z)) {
            return;
        }
        this.revision++;
        this.attempts = 0;
        this.failures = 0;
    }
}
