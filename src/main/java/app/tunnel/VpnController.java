/*
 * Holds per-activity state for per-app routing requests: the settings store, a package resolver
 * over the application context, and a single-thread executor for background work. GetStatus merges
 * the VPN service status with the activity's own busy check. GetSettingsMap combines the stored
 * settings with that status into the map sent to callers. Close marks the controller as closing,
 * hands null to any pending call's handler and stops the executor.
 */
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
import app.checks.Checks;
import app.model.KeyValue;
import app.util.Maps;
import textspan.RequestRegistry;
import textspan.SpannedText;

public final class VpnController implements AutoCloseable {

    /**
     * The outstanding call, if any. Close passes null to its handler and then clears this field.
     */
    public SpannedText pendingCall;

    public final Activity activity;
    public final ActivityFlagSupplier vpnCheck;

    /**
     * Set to true by close and never reset in this class.
     */
    public final AtomicBoolean closing;

    public final ThreadPoolExecutor executor;

    public final RequestRegistry settingsStore;

    public final PackageResolver packages;

    public boolean busy;

    public VpnController(MainActivity activity, ActivityFlagSupplier vpnCheck) {
        Checks.checkNotNullParameter(activity, "activity");
        this.activity = activity;
        this.vpnCheck = vpnCheck;
        this.closing = new AtomicBoolean(false);
        // One worker with a queue of two allows one running task and two waiting. A fourth
        // concurrent submission is rejected with RejectedExecutionException by the default abort
        // policy.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(2));
        this.executor = threadPoolExecutor;
        this.settingsStore = VpnPolicy.instance.getRouteCache(activity);
        Context applicationContext = activity.getApplicationContext();
        Checks.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        this.packages = new PackageResolver(applicationContext);
    }

    public final AppRoutingRuntime getStatus() {
        Object companion = BeltevanVpnService.stateLock;
        AppRoutingRuntime vpnStatus = VpnPolicy.getVpnStatus();
        // Busy if either the service reports busy or the activity's check returns true. For
        // example, an idle service with the check true still counts as busy.
        boolean busy = vpnStatus.busy || (Boolean) this.vpnCheck.get();
        boolean vpnActive = vpnStatus.vpnActive;
        Boolean lockdownEnabled = vpnStatus.lockdownEnabled;
        return new AppRoutingRuntime(vpnActive, busy, lockdownEnabled);
    }

    public final Map getSettingsMap() {
        AppRoutingSettings appRoutingSettings = this.settingsStore.getAppRoutingSettings();
        AppRoutingRuntime status = getStatus();
        // IsSupported is always reported as true. The other values come from the stored settings
        // and a fresh status read.
        KeyValue[] pairs = {new KeyValue("enabled", appRoutingSettings.enabled), new KeyValue("excludedPackages", appRoutingSettings.excludedPackages), new KeyValue("isSupported", Boolean.TRUE), new KeyValue("lockdownEnabled", status.lockdownEnabled), new KeyValue("vpnActive", status.vpnActive)};
        return Maps.mapOf(pairs);
    }

    @Override
    public final void close() {
        this.closing.set(true);
        SpannedText call = this.pendingCall;
        if (call != null) {
            // The pending handler is called before the executor stops. ShutdownNow interrupts a
            // running task and drops the queued ones.
            call.handler(null);
        }
        this.pendingCall = null;
        this.executor.shutdownNow();
    }
}
