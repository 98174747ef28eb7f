/*
 * Immutable snapshot of a connection: the profile identifier, whether it is connected and whether
 * it is a probe, with value equality.
 */
package app.tunnel;

import app.checks.Checks;

public final class ConnectionState {
    public final String profile;

    public final boolean connected;

    public final boolean probe;

    public ConnectionState(String profileId, boolean connected, boolean probe) {
        this.profile = profileId;
        this.connected = connected;
        this.probe = probe;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConnectionState)) {
            return false;
        }
        ConnectionState other = (ConnectionState) obj;
        if (!Checks.areEqual(profile, other.profile)) {
            return false;
        }
        if (connected != other.connected) {
            return false;
        }
        if (probe != other.probe) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // profile is dereferenced unchecked, so hashCode needs a non-null profile; the fields
        // chain in the order profile, connected, probe with multiplier 31.
        int i = profile.hashCode() * 31;
        return Boolean.hashCode(probe) + ((Boolean.hashCode(connected) + i) * 31);
    }

    public final String toString() {
        // The printed type name is "Connection", not the class name.
        return "Connection(profile=" + profile + ", connected=" + connected + ", probe=" + probe + ")";
    }

}
