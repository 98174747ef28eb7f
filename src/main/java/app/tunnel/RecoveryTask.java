/*
 * Handles the end of a connection health check for the VPN service. It acts only if the service's
 * monitor thread and current session are still the ones it was created with. It then clears the
 * monitor thread and updates the failure count, moving to another network at two failures and
 * scheduling another check otherwise.
 */
package app.tunnel;

import android.net.Network;

import net.beltevan.vpn.BeltevanVpnService;

public final class RecoveryTask implements Runnable {
    public final BeltevanVpnService service;
    public final Thread expectedThread;
    public final ConnectionRequest config;
    public final ConnectionAttempt route;
    public final boolean fromUser;

    public RecoveryTask(BeltevanVpnService service, Thread expectedThread, ConnectionRequest config, ConnectionAttempt route, boolean fromUser) {
        this.service = service;
        this.expectedThread = expectedThread;
        this.config = config;
        this.route = route;
        this.fromUser = fromUser;
    }

    @Override
    public final void run() {
        Thread currentThread = this.service.monitorThread;
        RouteSelector networkSelector = this.service.networkSelector;
        HealthTracker healthTracker = this.service.connectionGuard;
        if (currentThread != this.expectedThread) {
            return;
        }
        if (!this.service.isCurrentSession(this.config, this.route)) {
            return;
        }
        this.service.monitorThread = null;
        // A user-triggered run resets the count to 0, and any other run adds one, capped at 2; for
        // example 0 becomes 1 and schedules a check, while 1 becomes 2 and switches networks.
        int nextFailures = this.fromUser ? 0 : Math.min(healthTracker.failures + 1, 2);
        healthTracker.failures = nextFailures;
        if (nextFailures >= 2) {
            // Keep the failing network out of selection for 30 seconds
            networkSelector.blockedUntil.put(this.route.network, ((Number) networkSelector.clock.get()).longValue() + 30000L);
            networkSelector.clearCandidate();
            healthTracker.advance(BeltevanVpnService.connectionKey(this.config), this.config.isProbe);
            // select now skips the blocked network while any other usable one exists.
            Network selected = (Network) networkSelector.select(this.service.collectNetworks());
            if (selected == null) {
                // With no usable network the service waits for one and schedules a reconnect after
                // 2000 ms.
                this.service.waitForNetwork();
                this.service.scheduleReconnect(2000L, false);
                return;
            }
            this.service.startVpnWorker(this.config, selected, "\u0412\u043e\u0441\u0441\u0442\u0430\u043d\u0430\u0432\u043b\u0438\u0432\u0430\u0435\u043c \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043a \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442\u0443");
            return;
        }
        // The next check runs after 20000 ms for a user-triggered run and after 3000 ms otherwise.
        BeltevanVpnService.scheduleHealthCheck(this.service, this.fromUser ? 20000L : 3000L, !this.fromUser, 2);
    }
}
