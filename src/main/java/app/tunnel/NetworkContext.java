/*
 * Value pair of a network identity string and a transport label, with UNKNOWN as a shared fallback
 * instance.
 */
package app.tunnel;

import app.checks.Checks;

public final class NetworkContext {
    public static final NetworkContext UNKNOWN = new NetworkContext("", "unknown");
    public final String identity;
    public final String transport;

    public NetworkContext(String identity, String transport) {
        // Only identity is checked. hashCode also dereferences transport, so transport must be
        // non-null before an instance is hashed.
        Checks.checkNotNullParameter(identity, "identity");
        this.identity = identity;
        this.transport = transport;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NetworkContext)) {
            return false;
        }
        NetworkContext physicalNetworkContext = (NetworkContext) obj;
        if (!Checks.areEqual(this.identity, physicalNetworkContext.identity)) {
            return false;
        }
        return Checks.areEqual(this.transport, physicalNetworkContext.transport);
    }

    public final int hashCode() {
        return this.transport.hashCode() + (this.identity.hashCode() * 31);
    }

    public final String toString() {
        String str = this.identity;
        String str2 = this.transport;
        // The text form is labelled PhysicalNetworkContext rather than with the class name.
        StringBuilder sb = new StringBuilder("PhysicalNetworkContext(identity=");
        sb.append(str);
        sb.append(", transport=");
        sb.append(str2);
        sb.append(")");
        return sb.toString();
    }
}
