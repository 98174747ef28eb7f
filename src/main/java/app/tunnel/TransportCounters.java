/*
 * Immutable value holding the received and sent byte totals and the last handshake time, compared
 * field by field.
 */
package app.tunnel;

public final class TransportCounters {
    public final long rxBytes;
    public final long txBytes;
    public final long lastHandshakeAtMillis;

    public TransportCounters(long rxBytes, long txBytes, long lastHandshakeAtMillis) {
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
        this.lastHandshakeAtMillis = lastHandshakeAtMillis;
    }

    @Override
    public final boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (!(that instanceof TransportCounters)) {
            return false;
        }
        TransportCounters other = (TransportCounters) that;
        // All three longs must match exactly; the order of the checks only decides which mismatch
        // returns first.
        if (this.rxBytes != other.rxBytes) {
            return false;
        }
        if (this.txBytes != other.txBytes) {
            return false;
        }
        if (this.lastHandshakeAtMillis != other.lastHandshakeAtMillis) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds Long.hashCode of each field with 31 as the multiplier: rx=1, tx=2, handshake=3
        // gives (1*31+2)*31+3 = 1026.
        return (Long.hashCode(this.rxBytes) * 31 + Long.hashCode(this.txBytes)) * 31 + Long.hashCode(this.lastHandshakeAtMillis);
    }

    @Override
    public final String toString() {
        return "TransportCounters(rxBytes=" + this.rxBytes + ", txBytes=" + this.txBytes + ", lastHandshakeAtMillis=" + this.lastHandshakeAtMillis + ")";
    }
}
