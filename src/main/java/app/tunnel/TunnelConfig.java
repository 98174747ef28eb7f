/*
 * Immutable value that bundles the interface addresses, routes, DNS servers, MTU and a settings
 * string used to bring up the tunnel. Equality and hashing cover all five fields.
 */
package app.tunnel;

import java.util.List;

import app.checks.Checks;

public final class TunnelConfig {
    public final List addresses;
    public final List routes;
    public final List dnsServers;
    public final int mtu;
    public final String settings;
    public TunnelConfig(List addresses, List routes, List dnsServers, int mtu, String settings) {
        // Only settings is null-checked. The three lists are stored as given, but hashCode calls
        // their hashCode directly, so callers must pass lists that are not null.
        Checks.checkNotNullParameter(settings, "settings");
        this.addresses = addresses;
        this.routes = routes;
        this.dnsServers = dnsServers;
        this.mtu = mtu;
        this.settings = settings;
    }

    @Override
    public final boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (!(that instanceof TunnelConfig)) {
            return false;
        }
        TunnelConfig other = (TunnelConfig) that;
        if (!Checks.areEqual(this.addresses, other.addresses)) {
            return false;
        }
        if (!Checks.areEqual(this.routes, other.routes)) {
            return false;
        }
        if (!Checks.areEqual(this.dnsServers, other.dnsServers)) {
            return false;
        }
        if (this.mtu != other.mtu) {
            return false;
        }
        if (!Checks.areEqual(this.settings, other.settings)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in the same order equals checks them, using 31 as the multiplier, so
        // equal configs hash alike.
        return (((this.addresses.hashCode() * 31 + this.routes.hashCode()) * 31 + this.dnsServers.hashCode()) * 31 + Integer.hashCode(this.mtu)) * 31 + this.settings.hashCode();
    }

    @Override public final String toString() {
        return "RuntimeTunnelConfig(addresses=" + this.addresses + ", routes=" + this.routes + ", dnsServers=" + this.dnsServers + ", mtu=" + this.mtu + ", settings=" + this.settings + ")";
    }
}
