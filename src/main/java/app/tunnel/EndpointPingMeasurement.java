/*
 * Immutable result of pinging an endpoint: the latency in milliseconds or null, when it was
 * measured, and a reason text, with value equality.
 */
package app.tunnel;

import app.checks.Checks;

public final class EndpointPingMeasurement {
    /**
     * Null when there is no latency value, which is what mask bit 1 produces.
     */
    public final Integer latencyMs;
    public final long measuredAtMillis;
    public final String reason;

    // Each set bit of defaultsMask replaces the matching argument with its default
    public EndpointPingMeasurement(Integer latency, long measuredAt, String reasonText, int defaultsMask) {
        // Example: mask 5 (bits 1 and 4) gives latencyMs null and reason "no_response" while
        // measuredAt keeps the passed value; mask 0 keeps all three arguments.
        Integer latencyValue = (defaultsMask & 1) != 0 ? null : latency;
        measuredAt = (defaultsMask & 2) != 0 ? 0L : measuredAt;
        String reasonValue = (defaultsMask & 4) != 0 ? "no_response" : reasonText;
        this.latencyMs = latencyValue;
        this.measuredAtMillis = measuredAt;
        this.reason = reasonValue;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EndpointPingMeasurement)) {
            return false;
        }
        EndpointPingMeasurement other = (EndpointPingMeasurement) obj;
        if (!Checks.areEqual(latencyMs, other.latencyMs)) {
            return false;
        }
        if (measuredAtMillis != other.measuredAtMillis) {
            return false;
        }
        if (!Checks.areEqual(reason, other.reason)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        Integer latency = latencyMs;
        // reason is dereferenced unchecked, so it must be non-null; a null latency contributes 0.
        return reason.hashCode() + ((Long.hashCode(measuredAtMillis) + ((latency == null ? 0 : latency.hashCode()) * 31)) * 31);
    }

    public final String toString() {
        return "EndpointPingMeasurement(latencyMs=" + latencyMs + ", measuredAtMillis=" + measuredAtMillis + ", reason=" + reason + ")";
    }

}
