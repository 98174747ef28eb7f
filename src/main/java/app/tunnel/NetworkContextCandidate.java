/*
 * Pairs a network candidate with a network context as one value that is compared and hashed on
 * both parts.
 */
package app.tunnel;

import app.checks.Checks;

public final class NetworkContextCandidate {
    public final NetworkCandidate network;
    public final NetworkContext context;

    public NetworkContextCandidate(NetworkCandidate physicalNetworkCandidate, NetworkContext physicalNetworkContext) {
        this.network = physicalNetworkCandidate;
        this.context = physicalNetworkContext;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NetworkContextCandidate)) {
            return false;
        }
        NetworkContextCandidate physicalNetworkContextCandidate = (NetworkContextCandidate) obj;
        if (!Checks.areEqual(this.network, physicalNetworkContextCandidate.network)) {
            return false;
        }
        return Checks.areEqual(this.context, physicalNetworkContextCandidate.context);
    }

    public final int hashCode() {
        // Both fields are dereferenced here, so neither may be null when instances go into
        // hash-based collections.
        return this.context.hashCode() + (this.network.hashCode() * 31);
    }

    public final String toString() {
        NetworkCandidate physicalNetworkCandidate = this.network;
        NetworkContext physicalNetworkContext = this.context;
        // The text form is labelled PhysicalNetworkContextCandidate, so log searches must use that
        // label, not the class name.
        StringBuilder sb = new StringBuilder("PhysicalNetworkContextCandidate(network=");
        sb.append(physicalNetworkCandidate);
        sb.append(", context=");
        sb.append(physicalNetworkContext);
        sb.append(")");
        return sb.toString();
    }
}
