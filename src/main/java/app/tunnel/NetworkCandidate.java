/*
 * Value object describing a network option: its priority and flags for validation, default status,
 * VPN transport and internet capability. Equality, hashing and the text form all cover the same
 * six fields.
 */
package app.tunnel;

import android.net.Network;

import app.checks.Checks;

public final class NetworkCandidate {
    /**
     * Typed as Object although the constructor accepts only a Network. It may be null, which
     * hashCode treats as 0.
     */
    public final Object network;
    public final int priority;
    public final boolean validated;
    public final boolean isDefault;
    public final boolean isVpn;
    public final boolean hasInternet;

    /**
     * The Boolean arguments map in order: z to validated, z2 to isDefault, z3 to isVpn and z4 to
     * hasInternet. i is the priority.
     */
    public NetworkCandidate(Network network, int i, boolean z, boolean z2, boolean z3, boolean z4) {
        this.network = network;
        this.priority = i;
        this.validated = z;
        this.isDefault = z2;
        this.isVpn = z3;
        this.hasInternet = z4;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NetworkCandidate)) {
            return false;
        }
        NetworkCandidate physicalNetworkCandidate = (NetworkCandidate) obj;
        if (!Checks.areEqual(this.network, physicalNetworkCandidate.network)) {
            return false;
        }
        if (this.priority != physicalNetworkCandidate.priority) {
            return false;
        }
        if (this.validated != physicalNetworkCandidate.validated) {
            return false;
        }
        if (this.isDefault != physicalNetworkCandidate.isDefault) {
            return false;
        }
        if (this.isVpn != physicalNetworkCandidate.isVpn) {
            return false;
        }
        return this.hasInternet == physicalNetworkCandidate.hasInternet;
    }

    public final int hashCode() {
        Object obj = this.network;
        int hashCode = obj == null ? 0 : obj.hashCode();
        int hashCode2 = Integer.hashCode(this.priority);
        int hashCode3 = Boolean.hashCode(this.validated);
        int hashCode4 = Boolean.hashCode(this.isDefault);
        int hashCode5 = Boolean.hashCode(this.isVpn);
        // Folds the six hashes left to right with multiplier 31, so field order matters.
        return Boolean.hashCode(this.hasInternet) + (((((((((hashCode * 31) + hashCode2) * 31) + hashCode3) * 31) + hashCode4) * 31) + hashCode5) * 31);
    }

    public final String toString() {
        Object obj = this.network;
        int i = this.priority;
        boolean z = this.validated;
        boolean z2 = this.isDefault;
        boolean z3 = this.isVpn;
        boolean z4 = this.hasInternet;
        // The text form is labelled PhysicalNetworkCandidate, not with the class name, so log
        // searches must use that label.
        StringBuilder sb = new StringBuilder("PhysicalNetworkCandidate(network=");
        sb.append(obj);
        sb.append(", priority=");
        sb.append(i);
        sb.append(", validated=");
        sb.append(z);
        sb.append(", isDefault=");
        sb.append(z2);
        sb.append(", isVpn=");
        sb.append(z3);
        sb.append(", hasInternet=");
        sb.append(z4);
        sb.append(")");
        return sb.toString();
    }
}
