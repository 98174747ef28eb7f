/*
 * Immutable pair of a latency in milliseconds and the time it was measured, with equality and
 * hashing built from both fields.
 */
package app.tunnel;

public final class TunnelLatencySample {
    public final int latencyMs;
    public final long measuredAtMillis;

    /**
     * The arguments are the timestamp and then the latency, the reverse of the order toString
     * prints them in.
     */
    public TunnelLatencySample(long measuredAtMillis, int latencyMs) {
        this.latencyMs = latencyMs;
        this.measuredAtMillis = measuredAtMillis;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TunnelLatencySample)) {
            return false;
        }
        TunnelLatencySample tunnelLatencySample = (TunnelLatencySample) obj;
        if (this.latencyMs != tunnelLatencySample.latencyMs) {
            return false;
        }
        if (this.measuredAtMillis != tunnelLatencySample.measuredAtMillis) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The latency times 31 plus Long.hashCode of the timestamp, which XORs its high and low 32
        // bits.
        return Long.hashCode(this.measuredAtMillis) + (Integer.hashCode(this.latencyMs) * 31);
    }

    @Override
    public final String toString() {
        return "TunnelLatencySample(latencyMs=" + this.latencyMs + ", measuredAtMillis=" + this.measuredAtMillis + ")";
    }
}
