/*
 * Supplier bound to a service and a generation index. get asks the service whether that index is
 * still its current generation and returns the answer.
 */
package app.tunnel;

import net.beltevan.vpn.BeltevanVpnService;
import functions.Supplier;

public final class ServiceFdProvider implements Supplier {
    public final BeltevanVpnService service;
    public final int index;

    public ServiceFdProvider(int index, BeltevanVpnService service) {
        this.service = service;
        this.index = index;
    }

    @Override
    public final Object get() {
        Object obj = BeltevanVpnService.stateLock;
        return service.isCurrentGeneration(index);
    }
}
