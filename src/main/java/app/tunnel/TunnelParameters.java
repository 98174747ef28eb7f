/*
 * Immutable set of inputs for one tunnel: session id, the Android Network to use, a location name,
 * an optional runtime configuration and a capture-all-traffic flag. equals compares all five
 * fields, and hashCode folds them in the same order, with a null runtime configuration hashing as
 * 0.
 */
package app.tunnel;

import android.net.Network;

import hashing.Hashes;
import app.checks.Checks;

public final class TunnelParameters {
    public final String sessionId;
    public final Network network;
    public final String locationName;
    public final TunnelConfig runtimeConfig;
    public final boolean captureAllTraffic;

    /**
     * sessionId, network and locationName go through Checks.checkNotNull before any field is set.
     * runtimeConfig is left unchecked and may be null, which equals and hashCode both handle.
     */
    public TunnelParameters(String sessionId, Network network, String locationName,
                            TunnelConfig runtimeConfig, boolean captureAllTraffic) {
        Checks.checkNotNull(sessionId, "sessionId");
        Checks.checkNotNull(network, "network");
        Checks.checkNotNull(locationName, "locationName");
        this.sessionId = sessionId;
        this.network = network;
        this.locationName = locationName;
        this.runtimeConfig = runtimeConfig;
        this.captureAllTraffic = captureAllTraffic;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TunnelParameters)) return false;
        TunnelParameters that = (TunnelParameters) other;
        if (!Checks.areEqual(sessionId, that.sessionId)) return false;
        if (!Checks.areEqual(network, that.network)) return false;
        if (!Checks.areEqual(locationName, that.locationName)) return false;
        if (!Checks.areEqual(runtimeConfig, that.runtimeConfig)) return false;
        return captureAllTraffic == that.captureAllTraffic;
    }

    @Override
    public final int hashCode() {
        // sessionId and network are hashed directly because the constructor checked both of them.
        int h = sessionId.hashCode();
        h = (h * 31 + network.hashCode()) * 31;
        h = Hashes.combine(locationName, h, 31);
        // The multiply by 31 after adding the config hash sets up the next line, which adds the
        // boolean's hash last.
        h = (h + (runtimeConfig == null ? 0 : runtimeConfig.hashCode())) * 31;
        return h + Boolean.hashCode(captureAllTraffic);
    }

    @Override
    public final String toString() {
        return "TunnelParameters(sessionId=" + sessionId +
                ", network=" + network +
                ", locationName=" + locationName +
                ", runtimeConfig=" + runtimeConfig +
                ", captureAllTraffic=" + captureAllTraffic + ")";
    }
}
