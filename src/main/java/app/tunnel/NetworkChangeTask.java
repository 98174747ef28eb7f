/*
 * Supplier run on the service handler for network arrival (mode 0, from onAvailable) and loss (any
 * other mode, from onLost). Both paths reset the per-network entries kept by the route selector,
 * the service's capability cache and its network sets. Arrival may mark the selected network as
 * stale. Loss marks the network excluded, and when the live session used it, advances the health
 * tracker and makes the service wait for a network. Both return Empty.INSTANCE.
 */
package app.tunnel;

import android.net.Network;
import android.os.Build;

import java.util.Set;

import net.beltevan.vpn.BeltevanVpnService;
import app.checks.Checks;
import core.Empty;
import functions.Supplier;

public final class NetworkChangeTask implements Supplier {
    public final int mode;
    public final BeltevanVpnService service;
    public final Network network;

    public NetworkChangeTask(BeltevanVpnService beltevanVpnService, Network network, int mode) {
        this.mode = mode;
        this.service = beltevanVpnService;
        this.network = network;
    }

    @Override
    public final Object get() {
        switch (mode) {
            case 0: {
                BeltevanVpnService beltevanVpnService = this.service;
                RouteSelector routeSelector = beltevanVpnService.networkSelector;
                Set set = routeSelector.excluded;
                Network network = this.network;
                // Exclusion is read before the reset below, because the later check needs to know
                // whether this network had been lost earlier.
                boolean wasExcluded = set.contains(network);
                routeSelector.excluded.remove(network);
                routeSelector.attempts.remove(network);
                routeSelector.blockedUntil.remove(network);
                beltevanVpnService.capabilityCache.remove(network);
                beltevanVpnService.failedNetworks.remove(network);
                // On API 26 and above an arriving network is also added to blockedNetworks.
                if (Build.VERSION.SDK_INT >= 26) {
                    beltevanVpnService.blockedNetworks.add(network);
                }
                // Acts only on the selected network, and only if it had been excluded or the
                // service is in the ERROR stage; the config must also be allowed before the
                // network is marked stale.
                if (Checks.areEqual(routeSelector.selected, network) && (wasExcluded || BeltevanVpnService.state.get().stage == VpnStage.ERROR)) {
                    ConnectionRequest connectionRequest = beltevanVpnService.currentConfig;
                    if (connectionRequest != null && beltevanVpnService.isAllowed(connectionRequest)) {
                        beltevanVpnService.staleNetworks.add(network);
                    }
                    return Empty.INSTANCE;
                }
                return Empty.INSTANCE;
            }

            default: {
                BeltevanVpnService beltevanVpnService2 = this.service;
                RouteSelector routeSelector2 = beltevanVpnService2.networkSelector;
                Set set2 = routeSelector2.excluded;
                Network network2 = this.network;
                // A lost network stays excluded until it becomes available again, when mode 0
                // removes it.
                set2.add(network2);
                routeSelector2.attempts.remove(network2);
                // Drops the pending candidate if it was this network.
                if (Checks.areEqual(routeSelector2.candidate, network2)) {
                    routeSelector2.clearCandidate();
                }
                beltevanVpnService2.capabilityCache.remove(network2);
                beltevanVpnService2.blockedNetworks.remove(network2);
                beltevanVpnService2.failedNetworks.remove(network2);
                beltevanVpnService2.staleNetworks.remove(network2);

                ConnectionAttempt connectionAttempt = beltevanVpnService2.session;
                // Stops here unless the running session was on the lost network.
                if (!Checks.areEqual(connectionAttempt != null ? connectionAttempt.network : null, network2)) {
                    return Empty.INSTANCE;
                }
                ConnectionRequest connectionRequest2 = beltevanVpnService2.currentConfig;
                // Without a current config nothing else happens.
                if (connectionRequest2 != null) {
                    if (!beltevanVpnService2.isAllowed(connectionRequest2)) {
                        return Empty.INSTANCE;
                    }
                    ConnectionRequest connectionRequest3 = beltevanVpnService2.currentConfig;
                    if (connectionRequest3 != null) {
                        HealthTracker connectionGuard = beltevanVpnService2.connectionGuard;
                        connectionGuard.advance(BeltevanVpnService.connectionKey(connectionRequest3), connectionRequest3.isProbe);
                    }
                    beltevanVpnService2.waitForNetwork();
                }
                return Empty.INSTANCE;
            }
        }
    }

}
