/*
 * Owns the executors, main-thread handler and current LatencyProbe reference used for endpoint
 * ping work started from the main activity. close tears them down once.
 */
package app.tunnel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.beltevan.vpn.MainActivity;
import textspan.SpannedText;

public final class VpnConnectionManager implements AutoCloseable {
    public final Context appContext;
    public SpannedText pendingJob;
    public final Handler mainHandler;
    public final ExecutorService workers;
    public final ExecutorService probeExecutor;
    public final ScheduledExecutorService scheduler;
    public final AtomicReference currentAttempt;
    public final AtomicBoolean closed;

    public VpnConnectionManager(MainActivity mainActivity) {
        // Only the application context is kept, so the activity itself is not held after
        // construction.
        this.appContext = mainActivity.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Four pooled workers, one DNS executor and one deadline scheduler, named through
        // NamedThreadFactory kinds 0, 1 and 2.
        this.workers = Executors.newFixedThreadPool(4, new NamedThreadFactory(0));
        this.probeExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
        this.scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(2));
        this.currentAttempt = new AtomicReference(null);
        this.closed = new AtomicBoolean(false);
    }

    @Override // java.lang.AutoCloseable
    public final void close() {
        if (this.closed.compareAndSet(false, true)) {
            SpannedText job = this.pendingJob;
            if (job != null) {
                job.handler(null);
            }
            this.pendingJob = null;
            // getAndSet(null) hands the running probe to exactly one caller. That caller finishes
            // it as "cancelled" before shutdownNow interrupts the threads it may still be using.
            LatencyProbe latencyProbe = (LatencyProbe) this.currentAttempt.getAndSet(null);
            if (latencyProbe != null) {
                latencyProbe.finish("cancelled", false);
            }
            this.workers.shutdownNow();
            this.probeExecutor.shutdownNow();
            this.scheduler.shutdownNow();
        }
    }
}
