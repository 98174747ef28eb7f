package app.tunnel;

import android.net.Network;

import java.util.List;

import U.d_2;
import g0.h_2;

public final class HealthTracker {
    /**
     * Retry delays in milliseconds by attempt index: 0 gives 1000, 1 gives 2000, 2 gives 4000.
     */
    public static final List backoffDelays = d_2.K(new Long[]{Long.valueOf(1000), Long.valueOf(2000), Long.valueOf(4000)});
    public String requestKey;
    public boolean active;
    public long revision;
    public long sequence;
    public int attempts;
    public int failures;

    /**
     * A ticket goes stale once revision or sequence moves on, or the key, generation or network
     * changes.
     */
    public final boolean matches(RetryTicket retryTicket, String str, int i, Network network) {
        h_2.e(str, "key");
        return this.active && h_2.a(this.requestKey, str) && retryTicket.requestKey.equals(str) && retryTicket.generation == i && h_2.a(retryTicket.network, network) && retryTicket.revision == this.revision && retryTicket.sequence == this.sequence;
    }

    public final boolean canRetry(String str, boolean z) {
        h_2.e(str, "key");
        return !z && h_2.a(this.requestKey, str) && this.active;
    }

    /**
     * Bumping revision invalidates every outstanding RetryTicket and restarts the backoff at 1000.
     */
    public final void advance(String str, boolean z) {
        h_2.e(str, "key");
        if (!canRetry(str, z)) {
            return;
        }
        this.revision++;
        this.attempts = 0;
        this.failures = 0;
    }
}
