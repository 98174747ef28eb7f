/*
 * One Runnable whose action field picks among four health and recovery jobs for the VPN service.
 * Actions 0, 1 and the default first check isCurrentSession and do nothing for a replaced session.
 * Action 0 clears the guard's counters and schedules a health check. Action 1 starts a thread that
 * runs action 2, which probes reachability and posts the result to the service handler in a
 * RecoveryTask. The default either disables retries or posts a delayed restore task with backoff.
 */
package app.tunnel;

import android.net.Network;
import android.os.SystemClock;

import java.io.IOException;
import java.util.List;

import app.util.CollectionUtils;
import app.checks.Checks;
import kotlin.jvm.internal.Ref;
import net.beltevan.vpn.BeltevanVpnService;

public final class NetworkHealthRunnable implements Runnable {
    /**
     * The values 0, 1 and 2 select those cases; any other value runs the default retry branch.
     */
    public final int action;
    public final BeltevanVpnService service;
    public final ConnectionRequest request;
    public final ConnectionAttempt snapshot;

    public final void run() {
        switch (this.action) {
            case 0:
                BeltevanVpnService service = this.service;
                ConnectionRequest that = this.request;
                ConnectionAttempt attempt = this.snapshot;
                if (service.isCurrentSession(that, attempt)) {
                    HealthTracker connectionGuard = service.connectionGuard;
                    String key = BeltevanVpnService.connectionKey(that);
                    connectionGuard.getClass();
                    Checks.checkNotNullParameter(key, "key");
                    // Counters are reset only while the guard is active for this key. revision is
                    // left alone, so retry tickets already issued stay valid.
                    if (connectionGuard.canRetry(key, false)) {
                        connectionGuard.attempts = 0;
                        connectionGuard.failures = 0;
                    }
                    BeltevanVpnService.scheduleHealthCheck(service, 0L, false, 7);
                    return;
                }
                return;
            case 1:
                BeltevanVpnService service2 = this.service;
                ConnectionRequest that2 = this.request;
                ConnectionAttempt attempt2 = this.snapshot;
                // Cleared before the session check, so the field is emptied even when the session
                // has moved on.
                service2.scheduledCheck = null;
                // Probing starts only while the global state reports CONNECTED.
                if (service2.isCurrentSession(that2, attempt2) && BeltevanVpnService.state.get().stage == VpnStage.CONNECTED) {
                    // Stamped from elapsedRealtime, the monotonic since-boot clock, when the probe
                    // thread starts.
                    service2.lastChangeElapsed = SystemClock.elapsedRealtime();
                    // The three-argument constructor builds the action 2 variant, so this thread
                    // runs the probe below.
                    Thread thread2 = new Thread(new NetworkHealthRunnable(attempt2, service2, that2));
                    thread2.setName("BeltevanNetworkHealth");
                    service2.monitorThread = thread2;
                    thread2.start();
                    return;
                }
                return;
            case 2:
                ConnectionAttempt snapshot = this.snapshot;
                BeltevanVpnService service3 = this.service;
                ConnectionRequest that3 = this.request;
                Thread thread3 = Thread.currentThread();
                boolean ok = false;
                try {
                    // Interruption returns without posting anything. I/O and runtime failures
                    // leave ok false, and that result is still posted.
                    ok = snapshot.engine.probeReachable();
                } catch (InterruptedException interrupted) {
                    return;
                } catch (IOException | RuntimeException ignored) {
                }
                // The probing thread and its result go back through the service handler instead of
                // being acted on from this worker thread.
                service3.handler.post(new RecoveryTask(service3, thread3, that3, snapshot, ok));
                return;
            default:
                BeltevanVpnService service4 = this.service;
                ConnectionRequest that4 = this.request;
                ConnectionAttempt attempt3 = this.snapshot;
                if (service4.isCurrentSession(that4, attempt3)) {
                    // Anything but an explicit TRUE, including null, counts as not retryable.
                    if (!Checks.areEqual(attempt3.retryableFailure, Boolean.TRUE)) {
                        HealthTracker connectionGuard2 = service4.connectionGuard;
                        String key2 = BeltevanVpnService.connectionKey(that4);
                        Checks.checkNotNullParameter(key2, "key");
                        connectionGuard2.getClass();
                        // Turning the guard off and bumping revision makes canRetry false and
                        // makes every outstanding RetryTicket stop matching.
                        if (Checks.areEqual(connectionGuard2.requestKey, key2)) {
                            connectionGuard2.active = false;
                            connectionGuard2.revision++;
                            connectionGuard2.failures = 0;
                            return;
                        }
                        return;
                    }
                    HealthTracker connectionGuard3 = service4.connectionGuard;
                    String key3 = BeltevanVpnService.connectionKey(that4);
                    int i = attempt3.generation;
                    Network obj = attempt3.network;
                    boolean z4 = that4.isProbe;
                    connectionGuard3.getClass();
                    Checks.checkNotNullParameter(key3, "key");
                    RetryTicket ticket = null;
                    // Probe requests are never retried, because canRetry rejects a true z.
                    if (connectionGuard3.canRetry(key3, z4)) {
                        List list = HealthTracker.backoffDelays;
                        // Example: attempts 0, 1 and 2 give 1000, 2000 and 4000 ms; at 3 no
                        // element is found, so 30000 ms is used.
                        Long l = (Long) CollectionUtils.getOrNull(list, connectionGuard3.attempts);
                        long longValue = l != null ? l.longValue() : 30000L;
                        // Capped at the list size of 3, so attempts stays at the index that
                        // selects the 30000 ms fallback.
                        connectionGuard3.attempts = Math.min(connectionGuard3.attempts + 1, list.size());
                        long j = connectionGuard3.revision;
                        // sequence is bumped for each ticket, so only the newest ticket can still
                        // match.
                        connectionGuard3.sequence++;
                        ticket = new RetryTicket(key3, i, obj, j, connectionGuard3.sequence, longValue);
                    }
                    if (ticket == null) {
                        return;
                    }
                    // The task holds a reference to itself through this holder
                    Ref.ObjectRef taskRef = new Ref.ObjectRef();
                    taskRef.element = new RouteRestoreTask(service4, that4, attempt3, ticket, taskRef);
                    // Any earlier pending start is removed from the handler, so the new restore
                    // task replaces it instead of running alongside it.
                    Runnable runnable2 = service4.pendingStart;
                    if (runnable2 != null) {
                        service4.handler.removeCallbacks(runnable2);
                    }
                    Object task = taskRef.element;
                    // taskRef.element was just set, so this branch only satisfies the holder's
                    // nullable type.
                    if (task == null) {
                        Checks.throwUninitializedPropertyAccessException("task");
                        throw null;
                    }
                    Runnable runnable = (Runnable) task;
                    service4.pendingStart = runnable;
                    // The delay is the backoff chosen above for this ticket.
                    service4.handler.postDelayed(runnable, ticket.delayMillis);
                    return;
                }
                return;
        }
    }

    /**
     * Builds an action 0, 1 or default task. The argument order differs from the action 2
     * constructor below.
     */
    public NetworkHealthRunnable(BeltevanVpnService service, ConnectionRequest target, ConnectionAttempt snapshot, int action) {
        this.action = action;
        this.service = service;
        this.request = target;
        this.snapshot = snapshot;
    }

    public NetworkHealthRunnable(ConnectionAttempt snapshot, BeltevanVpnService service, ConnectionRequest target) {
        this.action = 2;
        this.snapshot = snapshot;
        this.service = service;
        this.request = target;
    }
}
