package app.tunnel;

/**
 * Identifies a request by id and profile, with the probe flag.
 */
public final class VpnRequestContext {
    public final String profileId;
    public final String requestId;
    public final boolean isProbe;

    /**
     * Both leading parameters are Strings, so swapping requestId and profileId still compiles.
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
        // All three fields must match.
        if (!g0.h_2.a(this.requestId, vpnRequestContext.requestId)) {
            return false;
        }
        if (!g0.h_2.a(this.profileId, vpnRequestContext.profileId)) {
            return false;
        }
        if (this.isProbe != vpnRequestContext.isProbe) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // requestId must be non-null here.
        return Boolean.hashCode(this.isProbe) + E.k_2.e(this.profileId, this.requestId.hashCode() * 31, 31);
    }

    @Override
    public final String toString() {
        return "VpnRequestContext(requestId=" + this.requestId + ", profileId=" + this.profileId + ", isProbe=" + this.isProbe + ")";
    }
}
