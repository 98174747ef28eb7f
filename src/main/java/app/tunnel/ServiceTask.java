/*
 * Runs one of two service actions: kind 0 revokes the VPN, and every other kind clears the
 * refresh-scheduled flag and, unless the service is destroyed, handles network changes.
 */
package app.tunnel;

import net.beltevan.vpn.BeltevanVpnService;

public final class ServiceTask implements Runnable {
    public final int kind;
    public final BeltevanVpnService service;

    public ServiceTask(int kind, BeltevanVpnService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        BeltevanVpnService service = this.service;
        switch (kind) {
            case 0: {
                Object stateLock = BeltevanVpnService.stateLock;
                service.revokeVpn();
                return;
            }
            default: {
                // The flag is cleared before the destroyed check, so it is reset even when this
                // run does nothing else.
                service.refreshScheduled = false;
                if (!service.destroyed) {
                    service.onNetworksChanged();
                    return;
                }
                return;
            }
        }
    }
}
