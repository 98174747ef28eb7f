/*
 * Immutable snapshot of a retry decision: the request key, generation and network it belongs to,
 * the guard's revision and sequence when it was issued, and the backoff delay.
 * HealthTracker.matches compares every field except the delay against live state, so any later
 * revision or sequence makes the ticket stale.
 */
package app.tunnel;

import app.checks.Checks;

public final class RetryTicket {
    public final String requestKey;
    public final int generation;
    public final Object network;
    public final long revision;
    public final long sequence;
    public final long delayMillis;

    /**
     * NetworkHealthRunnable fills this from the attempt's generation and network and from the
     * guard's revision and its sequence after the increment.
     */
    public RetryTicket(String requestKey, int generation, Object network, long revision, long sequence, long delayMillis) {
        this.requestKey = requestKey;
        this.generation = generation;
        this.network = network;
        this.revision = revision;
        this.sequence = sequence;
        this.delayMillis = delayMillis;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RetryTicket)) {
            return false;
        }
        RetryTicket ticket = (RetryTicket) obj;
        if (!Checks.areEqual(this.requestKey, ticket.requestKey)) {
            return false;
        }
        if (this.generation != ticket.generation) {
            return false;
        }
        if (!Checks.areEqual(this.network, ticket.network)) {
            return false;
        }
        if (this.revision != ticket.revision) {
            return false;
        }
        if (this.sequence != ticket.sequence) {
            return false;
        }
        return this.delayMillis == ticket.delayMillis;
    }

    public final int hashCode() {
        // requestKey is dereferenced here and must be non-null; network may be null and hashes as
        // 0. The six hashes are folded in field order with multiplier 31.
        int hashCode = this.requestKey.hashCode();
        int hashCode2 = Integer.hashCode(this.generation);
        Object obj = this.network;
        return Long.hashCode(this.delayMillis) + (((((((((hashCode * 31) + hashCode2) * 31) + (obj == null ? 0 : obj.hashCode())) * 31) + Long.hashCode(this.revision)) * 31) + Long.hashCode(this.sequence)) * 31);
    }

    public final String toString() {
        String str = this.requestKey;
        int i = this.generation;
        Object obj = this.network;
        long j = this.revision;
        long j2 = this.sequence;
        long j3 = this.delayMillis;
        StringBuilder sb = new StringBuilder("Ticket(requestKey=");
        sb.append(str);
        sb.append(", generation=");
        sb.append(i);
        sb.append(", network=");
        sb.append(obj);
        sb.append(", revision=");
        sb.append(j);
        sb.append(", sequence=");
        sb.append(j2);
        sb.append(", delayMillis=");
        sb.append(j3);
        sb.append(")");
        return sb.toString();
    }
}
