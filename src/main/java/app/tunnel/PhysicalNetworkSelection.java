package app.tunnel;

import android.net.Network;
import app.checks.Checks;

/**
 * Value pair of an optional network and a required context; equals and hashCode both cover the two
 * fields.
 */
public final class PhysicalNetworkSelection {
    public final Network network;

    public final NetworkContext context;

    public PhysicalNetworkSelection(Network network, NetworkContext context) {
        Checks.checkNotNullParameter(context, "context");
        this.network = network;
        this.context = context;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PhysicalNetworkSelection)) {
            return false;
        }
        PhysicalNetworkSelection physicalNetworkSelection = (PhysicalNetworkSelection) obj;
        return Checks.areEqual(this.network, physicalNetworkSelection.network) && Checks.areEqual(this.context, physicalNetworkSelection.context);
    }

    public final int hashCode() {
        Network network = this.network;
        // A null network hashes as 0, so two selections with no network differ only by the context
        // hash.
        return ((network == null ? 0 : network.hashCode()) * 31) + this.context.hashCode();
    }

    public final String toString() {
        return "AndroidPhysicalNetworkSelection(network=" + this.network + ", context=" + this.context + ")";
    }
}
