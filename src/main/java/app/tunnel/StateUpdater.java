/*
 * Consumer that publishes a TunnelTelemetry snapshot into the service's shared statsSnapshot, but
 * only while the generation it was created with is still current.
 */
package app.tunnel;

import core.Empty;
import function.Consumer;
import net.beltevan.vpn.BeltevanVpnService;
import app.checks.Checks;

public final class StateUpdater implements Consumer {
    public final int generation;
    public final BeltevanVpnService service;

    public StateUpdater(int generation, BeltevanVpnService service) {
        this.generation = generation;
        this.service = service;
    }

    @Override
    public final Object accept(Object value) {
        int generation = this.generation;
        BeltevanVpnService service = this.service;

        // A null value fails here. The comparison and the set run under stateLock; telemetry from
        // an older generation is dropped, and the call still returns Empty.INSTANCE.
        Checks.checkNotNullParameter((TunnelTelemetry) value, "value");
        synchronized (BeltevanVpnService.stateLock) {
            if (generation == service.generation.get()) {
                BeltevanVpnService.statsSnapshot.set((TunnelTelemetry) value);
            }
        }
        return Empty.INSTANCE;
    }
}
