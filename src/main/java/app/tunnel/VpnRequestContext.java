/*
 * Immutable key made of a request id, a profile id and a probe flag, with equality, hashing and
 * text form built from all three.
 */
package app.tunnel;

import app.checks.Checks;
import hashing.Hashes;

public final class VpnRequestContext {
    public final String profileId;
    public final String requestId;
    public final boolean isProbe;

    /**
     * The arguments are requestId, profileId, isProbe, which is not the field declaration order.
     */
    public VpnRequestContext(String requestId, String profileId, boolean isProbe) {
        this.requestId = requestId;
        this.profileId = profileId;
        this.isProbe = isProbe;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VpnRequestContext)) {
            return false;
        }
        VpnRequestContext vpnRequestContext = (VpnRequestContext) obj;
        if (!Checks.areEqual(this.requestId, vpnRequestContext.requestId)) {
            return false;
        }
        if (!Checks.areEqual(this.profileId, vpnRequestContext.profileId)) {
            return false;
        }
        if (this.isProbe != vpnRequestContext.isProbe) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // requestId's hash times 31 is passed with profileId to Hashes.combine, and the flag's
        // Boolean hash (1231 for true, 1237 for false) is added last. requestId must be non-null
        // to hash.
        return Boolean.hashCode(this.isProbe) + Hashes.combine(this.profileId, this.requestId.hashCode() * 31, 31);
    }

    @Override
    public final String toString() {
        return "VpnRequestContext(requestId=" + this.requestId + ", profileId=" + this.profileId + ", isProbe=" + this.isProbe + ")";
    }
}
