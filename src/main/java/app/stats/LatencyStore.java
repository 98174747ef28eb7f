package app.stats;

import java.util.concurrent.atomic.AtomicReference;

import app.tunnel.CurrentTimeSupplier;
import functions.Supplier;

/**
 * The tunnel's last latency sample and the wall clock that stamps it.
 */
public final class LatencyStore {
    public final AtomicReference holder = new AtomicReference();
    public final Supplier clock = CurrentTimeSupplier.CURRENT_TIME;
}
