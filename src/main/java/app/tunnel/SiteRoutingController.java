/*
 * Serves site routing requests for an activity, using a single-worker executor, the site routing
 * settings store and a lockdown flag provider. respond turns an action's value or exception into a
 * MethodResult reply, and buildStatusMap merges the stored settings with the current VPN status.
 * close marks the controller as closing, hands null to the pending job, drops it and stops the
 * executor.
 */
package app.tunnel;

import android.app.Activity;

import net.beltevan.vpn.BeltevanVpnService;
import net.beltevan.vpn.MainActivity;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.platform.channel.PlatformBridge;
import app.checks.Checks;
import app.model.KeyValue;
import app.util.Maps;
import functions.Supplier;
import results.MethodResult;
import textspan.SpannedText;

public final class SiteRoutingController implements AutoCloseable {
    public final Activity activity;
    public final ActivityFlagSupplier lockdownProvider;
    public final ThreadPoolExecutor executor;
    public final PlatformBridge store;
    public final AtomicBoolean closing = new AtomicBoolean(false);
    public boolean closed;
    public SpannedText pendingJob;

    public SiteRoutingController(MainActivity activity, ActivityFlagSupplier lockdownProvider) {
        Checks.checkNotNullParameter(activity, "activity");
        this.activity = activity;
        this.lockdownProvider = lockdownProvider;
        // With one worker and a queue bound of 2, at most three jobs are held at once, and a
        // further submit is rejected by the executor's default policy.
        this.executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(2));
        this.store = VpnPolicy.altInstance.getSiteRoutingHolder(activity);
    }

    public static void respond(MethodResult result, Supplier action) {
        try {
            // Lets the checked SiteRoutingException raised by the action be caught below
            if (false) {
                throw (SiteRoutingException) null;
            }
            result.success(action.get());
            return;
        } catch (SiteRoutingException siteRoutingException) {
            result.error(siteRoutingException.code, siteRoutingException.message, null);
        } catch (Exception exception) {
            result.error("site_routing_unavailable",
                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u0438\u043c\u0435\u043d\u0438\u0442\u044c \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0441\u0430\u0439\u0442\u043e\u0432. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0451 \u0440\u0430\u0437.",
                    null);
        }
    }

    @Override
    public final void close() {
        // closing is set before the job is dropped and the executor stopped; shutdownNow
        // interrupts a running job and discards queued ones.
        this.closing.set(true);
        SpannedText task = this.pendingJob;
        if (task != null) {
            task.handler(null);
        }
        this.pendingJob = null;
        this.executor.shutdownNow();
    }

    public final AppRoutingRuntime readState() {
        Object stateLock = BeltevanVpnService.stateLock;
        AppRoutingRuntime status = VpnPolicy.getVpnStatus();
        // The lockdown-requested flag is true when the status is busy or the provider returns
        // true, while status.lockdownEnabled fills the last field.
        boolean lockdownRequested = status.busy || (Boolean) this.lockdownProvider.get();
        return new AppRoutingRuntime(status.vpnActive, lockdownRequested, status.lockdownEnabled);
    }

    /**
     * A SiteRoutingException from loadSettings propagates to the caller.
     */
    public final Map buildStatusMap() throws SiteRoutingException {
        SiteRoutingSettings settings = store.loadSettings();
        AppRoutingRuntime state = readState();
        Object stateLock = BeltevanVpnService.stateLock;
        return Maps.mapOf(new KeyValue[]{
                new KeyValue("enabled", settings.enabled),
                new KeyValue("bypassRussianDomains", settings.bypassRussianDomains),
                new KeyValue("excludedDomains", settings.excludedDomains),
                new KeyValue("isSupported", VpnPolicy.isBackendSupported()),
                new KeyValue("lockdownEnabled", state.lockdownEnabled),
                new KeyValue("vpnActive", state.vpnActive)
        });
    }
}
