/*
 * Immutable key describing one endpoint to ping: the profile id, the host and an optional
 * configuration fingerprint, with value equality over all three.
 */
package app.tunnel;

import app.checks.Checks;
import hashing.Hashes;


public final class EndpointPingProfile {
    public final String profileId;

    public final String host;

    /**
     * May be null; hashCode adds 0 for it in that case.
     */
    public final String configFingerprint;

    public EndpointPingProfile(String profileId, String host, String configFingerprint) {
        this.profileId = profileId;
        this.host = host;
        this.configFingerprint = configFingerprint;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EndpointPingProfile)) {
            return false;
        }
        EndpointPingProfile other = (EndpointPingProfile) obj;
        if (!Checks.areEqual(profileId, other.profileId)) {
            return false;
        }
        if (!Checks.areEqual(host, other.host)) {
            return false;
        }
        if (!Checks.areEqual(configFingerprint, other.configFingerprint)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // The profile id hash times 31 is combined with the host by Hashes.combine, then the
        // fingerprint hash is added; profileId must be non-null.
        int combined = Hashes.combine(host, profileId.hashCode() * 31, 31);
        String fingerprint = configFingerprint;
        return combined + (fingerprint == null ? 0 : fingerprint.hashCode());
    }

    public final String toString() {
        return "EndpointPingProfile(profileId=" + profileId + ", host=" + host + ", configFingerprint=" + configFingerprint + ")";
    }

}
