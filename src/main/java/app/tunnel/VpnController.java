package app.tunnel;

import android.app.Activity;
import android.content.Context;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.beltevan.vpn.BeltevanVpnService;
import net.beltevan.vpn.MainActivity;

/**
 * Serves per-app routing requests for the activity on one worker thread; close cancels pending
 * work.
 */
public final class VpnController implements AutoCloseable {

    public C.e_2 pendingCall;

    public final Activity activity;
    public final ActivityFlagSupplier vpnCheck;

    public final AtomicBoolean closing;

    public final ThreadPoolExecutor executor;

    public final C.a_2 settingsStore;

    public final PackageResolver packages;

    public boolean busy;

    public VpnController(MainActivity activity, ActivityFlagSupplier vpnCheck) {
        g0.h_2.e(activity, "activity");
        this.activity = activity;
        this.vpnCheck = vpnCheck;
        this.closing = new AtomicBoolean(false);
        // One worker and a queue of 2: at most one task runs and two wait. Under the default
        // policy, a further submit throws RejectedExecutionException.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(2));
        this.executor = threadPoolExecutor;
        this.settingsStore = RoutingHelper.defaultInstance.getRouteCache(activity);
        Context applicationContext = activity.getApplicationContext();
        g0.h_2.d(applicationContext, "getApplicationContext(...)");
        this.packages = new PackageResolver(applicationContext);
    }

    public final AppRoutingRuntime getStatus() {
        Object companion = BeltevanVpnService.stateLock;
        AppRoutingRuntime vpnStatus = RoutingHelper.getVpnStatus();
        // Busy if either the service reports busy or vpnCheck returns true; either one makes
        // settings changes fail with routing_busy.
        boolean busy = vpnStatus.busy || (Boolean) this.vpnCheck.a();
        boolean vpnActive = vpnStatus.vpnActive;
        Boolean lockdownEnabled = vpnStatus.lockdownEnabled;
        return new AppRoutingRuntime(vpnActive, busy, lockdownEnabled);
    }

    public final Map getSettingsMap() {
        AppRoutingSettings appRoutingSettings = this.settingsStore.A();
        AppRoutingRuntime status = getStatus();
        // isSupported is always reported as TRUE.
        T.b_2[] pairs = {new T.b_2("enabled", appRoutingSettings.enabled), new T.b_2("excludedPackages", appRoutingSettings.excludedPackages), new T.b_2("isSupported", Boolean.TRUE), new T.b_2("lockdownEnabled", status.lockdownEnabled), new T.b_2("vpnActive", status.vpnActive)};
        return U.p_2.M(pairs);
    }

    @Override
    public final void close() {
        // Order: mark closing, complete the pending call with null and drop it, then discard
        // queued tasks and interrupt the running one via shutdownNow.
        this.closing.set(true);
        C.e_2 call = this.pendingCall;
        if (call != null) {
            call.h(null);
        }
        this.pendingCall = null;
        this.executor.shutdownNow();
    }
}
