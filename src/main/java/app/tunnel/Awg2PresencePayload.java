/*
 * Immutable presence report made of a connected flag and the profile identifier to report, with
 * value equality.
 */
package app.tunnel;

import app.checks.Checks;

public final class Awg2PresencePayload {
    public final boolean connected;

    /**
     * May be null; PresenceTask and ProfileIdTask build payloads with null here when there is
     * nothing to report.
     */
    public final String profileId;

    /**
     * Takes the profile id first and the flag second.
     */
    public Awg2PresencePayload(String profileId, boolean connected) {
        this.connected = connected;
        this.profileId = profileId;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Awg2PresencePayload)) {
            return false;
        }
        Awg2PresencePayload other = (Awg2PresencePayload) obj;
        if (connected != other.connected) {
            return false;
        }
        if (!Checks.areEqual(profileId, other.profileId)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        int i = Boolean.hashCode(connected) * 31;
        String id = profileId;
        // A null profileId contributes 0 to the hash.
        return i + (id == null ? 0 : id.hashCode());
    }

    public final String toString() {
        return "Awg2PresencePayload(connected=" + connected + ", profileId=" + profileId + ")";
    }

}
