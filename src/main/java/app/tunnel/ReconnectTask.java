/*
 * Calls a supplied callback and then reconnects the VPN, but only while the service is live,
 * configured and still on the network callback captured at creation.
 */
package app.tunnel;

import net.beltevan.vpn.BeltevanVpnService;
import functions.Supplier;

public final class ReconnectTask implements Runnable {
    public final BeltevanVpnService service;
    public final VpnNetworkCallback expectedState;
    public final Supplier callback;
    public final boolean forced;

    public ReconnectTask(BeltevanVpnService service, VpnNetworkCallback expectedState, Supplier callback, boolean forced) {
        this.service = service;
        this.expectedState = expectedState;
        this.callback = callback;
        this.forced = forced;
    }

    @Override
    public final void run() {
        boolean isForced = this.forced;
        if (service.destroyed || service.currentConfig == null || service.networkCallback != this.expectedState) {
            return;
        }
        this.callback.get();
        // A forced run, or one the service marks as needing a retry, reconnects after 0 ms with
        // the flag true; any other run waits 500 ms with false.
        service.scheduleReconnect((isForced || service.needsRetry) ? 0L : 500L, isForced || service.needsRetry);
    }
}
