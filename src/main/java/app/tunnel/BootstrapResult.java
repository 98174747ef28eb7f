/*
 * Immutable value holder that pairs a session id with the Android Network, location name and
 * TunnelConfig it was set up with. Equality, hashing and the text form cover all four fields.
 */
package app.tunnel;

import android.net.Network;
import app.checks.Checks;
import hashing.Hashes;

public final class BootstrapResult {
    public final String locationName;
    public final Network network;
    public final TunnelConfig runtimeConfig;
    public final String sessionId;

    /**
     * The arguments run sessionId, network, locationName, runtimeConfig, which is not the field
     * declaration order; equals and toString follow this argument order.
     */
    public BootstrapResult(String sessionId, Network network, String locationName, TunnelConfig runtimeConfig) {
        this.sessionId = sessionId;
        this.network = network;
        this.locationName = locationName;
        this.runtimeConfig = runtimeConfig;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BootstrapResult)) {
            return false;
        }
        BootstrapResult bootstrapResult = (BootstrapResult) obj;
        if (!Checks.areEqual(this.sessionId, bootstrapResult.sessionId)) {
            return false;
        }
        if (!Checks.areEqual(this.network, bootstrapResult.network)) {
            return false;
        }
        if (!Checks.areEqual(this.locationName, bootstrapResult.locationName)) {
            return false;
        }
        if (!Checks.areEqual(this.runtimeConfig, bootstrapResult.runtimeConfig)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields with multiplier 31 in the order sessionId, network, then locationName
        // through Hashes.combine, and adds runtimeConfig's hash last with no further multiply.
        // Because hashCode is called directly on sessionId, network and runtimeConfig, those three
        // must be non-null to hash.
        return this.runtimeConfig.hashCode() + Hashes.combine(this.locationName, (this.network.hashCode() + (this.sessionId.hashCode() * 31)) * 31, 31);
    }

    @Override
    public final String toString() {
        return "BootstrapResult(sessionId=" + this.sessionId + ", network=" + this.network + ", locationName=" + this.locationName + ", runtimeConfig=" + this.runtimeConfig + ")";
    }
}
