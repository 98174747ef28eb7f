/*
 * Immutable snapshot of one session's tunnel statistics, as built by TunnelSession.readTelemetry.
 * It holds byte counters, whether the device handle was live, the last handshake time, the latest
 * latency probe, the network transport and identity, and the request context. equals covers these
 * ten fields. hashCode and toString also include two packet counters fixed at zero.
 */
package app.tunnel;

import hashing.Hashes;
import app.checks.Checks;

public final class TunnelTelemetry {
    public final String sessionId;
    public final long rxBytes;
    public final long txBytes;
    /**
     * True when the session's device handle was not -1 at the moment the snapshot was built.
     */
    public final boolean transportReady;
    /**
     * Milliseconds built from the handshake seconds and nanoseconds; 0 when no handshake has been
     * seen.
     */
    public final long lastHandshakeAtMillis;
    /**
     * -1 when no latency sample was available.
     */
    public final int probeLatencyMs;
    public final String networkTransport;
    public final String networkIdentity;
    /**
     * 0 when no latency sample was available.
     */
    public final long probeMeasuredAtMillis;
    public final VpnRequestContext requestContext;

    public TunnelTelemetry(String sessionId, long rxBytes, long txBytes,
                           boolean transportReady, long lastHandshakeAtMillis,
                           int probeLatencyMs, String networkTransport,
                           String networkIdentity, long probeMeasuredAtMillis,
                           VpnRequestContext requestContext) {
        // Only sessionId and networkIdentity are checked. networkTransport and requestContext may
        // be null, and equals and hashCode allow for that.
        Checks.checkNotNull(sessionId, "sessionId");
        Checks.checkNotNull(networkIdentity, "networkIdentity");
        this.sessionId = sessionId;
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
        this.transportReady = transportReady;
        this.lastHandshakeAtMillis = lastHandshakeAtMillis;
        this.probeLatencyMs = probeLatencyMs;
        this.networkTransport = networkTransport;
        this.networkIdentity = networkIdentity;
        this.probeMeasuredAtMillis = probeMeasuredAtMillis;
        this.requestContext = requestContext;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TunnelTelemetry)) return false;
        TunnelTelemetry that = (TunnelTelemetry) other;
        return Checks.areEqual(sessionId, that.sessionId)
                && rxBytes == that.rxBytes
                && txBytes == that.txBytes
                && transportReady == that.transportReady
                && lastHandshakeAtMillis == that.lastHandshakeAtMillis
                && probeLatencyMs == that.probeLatencyMs
                && Checks.areEqual(networkTransport, that.networkTransport)
                && Checks.areEqual(networkIdentity, that.networkIdentity)
                && probeMeasuredAtMillis == that.probeMeasuredAtMillis
                && Checks.areEqual(requestContext, that.requestContext);
    }

    @Override
    public final int hashCode() {
        // sessionId is hashed directly because the constructor checked it; networkTransport below
        // is guarded because it may be null.
        int h = sessionId.hashCode();
        h = h * 31 + Long.hashCode(rxBytes);
        h = h * 31 + Long.hashCode(txBytes);
        // Packet counters are always reported as zero
        h = h * 31 + Long.hashCode(0L);
        h = h * 31 + Long.hashCode(0L);
        h = h * 31 + Boolean.hashCode(transportReady);
        h = h * 31 + Long.hashCode(lastHandshakeAtMillis);
        h = h * 31 + Integer.hashCode(probeLatencyMs);
        h = (h * 31 + (networkTransport == null ? 0 : networkTransport.hashCode())) * 31;
        h = Hashes.combine(networkIdentity, h, 31);
        h = (h + Long.hashCode(probeMeasuredAtMillis)) * 31;
        // A null requestContext hashes as 0, matching Checks.areEqual in equals.
        return h + (requestContext == null ? 0 : requestContext.hashCode());
    }

    @Override
    public final String toString() {
        // The packet counts are literal text, so every string shows rxPackets=0 and txPackets=0.
        return "TunnelTelemetry(sessionId=" + sessionId +
                ", rxBytes=" + rxBytes +
                ", txBytes=" + txBytes +
                ", rxPackets=0, txPackets=0, transportReady=" + transportReady +
                ", lastHandshakeAtMillis=" + lastHandshakeAtMillis +
                ", probeLatencyMs=" + probeLatencyMs +
                ", networkTransport=" + networkTransport +
                ", networkIdentity=" + networkIdentity +
                ", probeMeasuredAtMillis=" + probeMeasuredAtMillis +
                ", requestContext=" + requestContext + ")";
    }
}
