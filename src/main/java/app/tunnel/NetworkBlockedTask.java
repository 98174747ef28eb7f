/*
 * Supplier run on the service handler when a network's blocked status changes; the connected field
 * carries the blocked flag passed in by VpnNetworkCallback. It keeps service.failedNetworks in
 * step with that flag. When the network that is now blocked is the one the current session uses
 * and the current config is allowed, it advances the health tracker for that config and has the
 * service wait for a network. It always returns Empty.INSTANCE.
 */
package app.tunnel;

import android.net.Network;

import java.util.Set;

import net.beltevan.vpn.BeltevanVpnService;
import app.checks.Checks;
import core.Empty;
import functions.Supplier;

public final class NetworkBlockedTask implements Supplier {
    public final boolean connected;

    public final BeltevanVpnService service;

    public final Network network;

    public NetworkBlockedTask(boolean connected, BeltevanVpnService beltevanVpnService, Network network) {
        this.connected = connected;
        this.service = beltevanVpnService;
        this.network = network;
    }

    @Override
    public final Object get() {
        BeltevanVpnService beltevanVpnService = this.service;
        Set failedNetworks = beltevanVpnService.failedNetworks;
        boolean connected = this.connected;
        Network network = this.network;
        if (connected) {
            failedNetworks.add(network);
        } else {
            failedNetworks.remove(network);
        }
        // Unblocking only removes the network from the set.
        if (!connected) {
            return Empty.INSTANCE;
        }
        ConnectionAttempt connectionAttempt = beltevanVpnService.session;
        // A blocked network that the session is not using needs no further action.
        if (!Checks.areEqual(connectionAttempt != null ? connectionAttempt.network : null, network)) {
            return Empty.INSTANCE;
        }
        ConnectionRequest connectionRequest = beltevanVpnService.currentConfig;
        if (connectionRequest != null && beltevanVpnService.isAllowed(connectionRequest)) {
            // currentConfig is read again before use rather than reusing the value already
            // checked.
            ConnectionRequest connectionRequest2 = beltevanVpnService.currentConfig;
            if (connectionRequest2 != null) {
                HealthTracker connectionGuard = beltevanVpnService.connectionGuard;
                connectionGuard.advance(BeltevanVpnService.connectionKey(connectionRequest2), connectionRequest2.isProbe);
            }
            beltevanVpnService.waitForNetwork();
        }
        return Empty.INSTANCE;
    }

}
