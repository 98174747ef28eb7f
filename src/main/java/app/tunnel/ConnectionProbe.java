/*
 * Owns background resources tied to an activity: a one-thread executor with a two-slot queue, a
 * single-thread scheduler, an optional pending SpannedText job and a concurrent set of open HTTPS
 * connections. close tears all of these down once, and DispatchTask reads the same closed flag to
 * skip work queued before shutdown.
 */
package app.tunnel;

import android.app.Activity;

import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import net.beltevan.vpn.MainActivity;
import textspan.SpannedText;

public final class ConnectionProbe implements AutoCloseable {
    public final Activity activity;
    public final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * One worker with a bounded queue of 2. Under the default abort policy, a task submitted while
     * the worker is busy and both slots are full is refused with RejectedExecutionException.
     */
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(2));
    public SpannedText pendingJob;
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public final ConcurrentHashMap.KeySetView activeConnections = ConcurrentHashMap.newKeySet();

    public ConnectionProbe(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void close() {
        // compareAndSet lets only the first caller run the teardown, even when close is called
        // concurrently. Open connections are disconnected before the executors are shut down,
        // which unblocks any task stuck in I/O on them.
        if (this.closed.compareAndSet(false, true)) {
            SpannedText job = this.pendingJob;
            if (job != null) {
                job.handler(null);
            }
            ConcurrentHashMap.KeySetView activeConnections = this.activeConnections;
            Iterator iterator = activeConnections.iterator();
            while (iterator.hasNext()) {
                ((HttpsURLConnection) iterator.next()).disconnect();
            }
            activeConnections.clear();
            this.executor.shutdownNow();
            this.scheduler.shutdownNow();
        }
    }
}
