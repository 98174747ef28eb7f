package app.tunnel;

import net.beltevan.vpn.BeltevanVpnService;

/**
 * Reports whether index is still the service's current generation.
 */
public final class ServiceFdProvider implements f0.a_2 {
    public final BeltevanVpnService service;
    public final int index;

    public ServiceFdProvider(int index, BeltevanVpnService service) {
        this.service = service;
        this.index = index;
    }

    @Override
    public final Object a() {
        Object obj = BeltevanVpnService.stateLock;
        return service.isCurrentGeneration(index);
    }
}
