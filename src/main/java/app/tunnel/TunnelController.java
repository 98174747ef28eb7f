/*
 * Brings the VPN interface up and down and measures reachability and latency through it. start
 * tears down any earlier tunnel and fills a VpnService.Builder from TunnelConfig, site-routing and
 * per-app exclusion settings. It then establishes the interface, hands its descriptor to
 * TunnelDevice and starts a telemetry thread on a new TunnelSession. stop reverses this and
 * reports final telemetry. The running flag, the socket guarded by the lock and the volatile
 * session link these synchronized calls to the probes, which call ensureRunning so they abort once
 * stop has run.
 */
package app.tunnel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.beltevan.vpn.BeltevanVpnService;

import org.json.JSONException;

import app.platform.channel.PlatformBridge;
import app.vpn.config.VpnConfigParser;
import app.checks.Checks;
import app.task.TelemetryTask;
import app.compat.MeteredPolicy;
import app.stats.LatencyStore;
import app.result.ResultUtils;
import app.util.ArrayUtils;
import functions.Supplier;

public final class TunnelController {

    public final BeltevanVpnService vpnService;
    public final VpnRequestContext store;
    public final TunnelDevice tunnel;
    public final StateUpdater reporter;
    /**
     * Guards only the socket field, so probeReachable can publish and clear its socket without
     * taking the object monitor that start and stop hold.
     */
    public final Object lock;
    /**
     * Cleared first in stop and read by every ensureRunning call, so probes notice a stop without
     * taking a lock.
     */
    public volatile boolean running;
    public volatile TunnelSession session;
    /**
     * The connect now in progress in probeReachable, or null; stop closes it to cut a 1500 ms
     * connect short.
     */
    public Socket socket;

    public final synchronized void start(TunnelParameters tunnelParameters, Supplier isCurrent) throws IOException, InterruptedException, JSONException, SiteRoutingException, TunnelException {
        // The previous session and interface are torn down first, without capturing stats.
        stop(false);
        // isCurrent is checked here, before exclusions, before establish and after configure, so a
        // start that has been superseded ends at the next checkpoint with InterruptedException.
        if (!(Boolean) isCurrent.get()) throw new InterruptedException();
        TunnelConfig config = tunnelParameters.runtimeConfig;
        long startedAtMillis = SystemClock.elapsedRealtime();
        VpnService.Builder builderMtu = vpnService.new Builder().setSession("Tidewell").setMtu(config.mtu);
        Checks.checkNotNullExpressionValue(builderMtu, "setMtu(...)");
        for (IpRoute ipRoute : (List<IpRoute>) config.addresses) {
            builderMtu.addAddress(ipRoute.address, ipRoute.prefix);
        }
        for (IpRoute ipRoute2 : (List<IpRoute>) config.routes) {
            builderMtu.addRoute(ipRoute2.address, ipRoute2.prefix);
        }
        PlatformBridge siteRoutingHolder = VpnPolicy.altInstance.getSiteRoutingHolder(vpnService);
        SiteRoutingSettings settings = siteRoutingHolder.loadSettings();
        boolean siteRoutingActive;
        // With site routing disabled, the handler is still active if the holder's required
        // settings have bypassRussianDomains set; that read is made under the holder's monitor.
        if (!settings.enabled) {
            synchronized (siteRoutingHolder) {
                siteRoutingActive = siteRoutingHolder.requireSettings().settings.bypassRussianDomains;
            }
        } else {
            siteRoutingActive = true;
        }
        // The lockdown refusal applies only when site routing is enabled and has something to
        // bypass. Enabled with no flag and no domains still activates the handler but is allowed
        // under lockdown.
        boolean siteRoutingNeeded = settings.enabled && (settings.bypassRussianDomains || !settings.excludedDomains.isEmpty());
        if (siteRoutingNeeded && Build.VERSION.SDK_INT >= 29 && vpnService.isLockdownEnabled()) {
            throw new SiteRoutingException("site_routing_lockdown", "Для сайтов без VPN отключите «Блокировать соединения без VPN» в настройках Android.");
        }
        if (siteRoutingActive) {
            Object stateLock = BeltevanVpnService.stateLock;
            if (!VpnPolicy.isBackendSupported()) {
                throw new IllegalStateException("Не удалось загрузить обработчик сайтов без VPN");
            }
            // While the handler is active, these fixed routes and DNS server replace
            // config.dnsServers, which are then left unused.
            builderMtu.addRoute("198.18.0.0", 15);
            builderMtu.addRoute("fd7a:115c:a1e0::", 96);
            Checks.checkNotNull(builderMtu.addDnsServer("198.19.255.254"));
        } else {
            Iterator it = config.dnsServers.iterator();
            while (it.hasNext()) {
                builderMtu.addDnsServer((String) it.next());
            }
        }
        int sdkInt = Build.VERSION.SDK_INT;
        Network[] networkArr = {tunnelParameters.network};
        builderMtu.setUnderlyingNetworks(networkArr);
        if (sdkInt >= 29) MeteredPolicy.apply(builderMtu);
        // Puts the interface descriptor in blocking mode.
        builderMtu.setBlocking(true);
        if (!(Boolean) isCurrent.get()) throw new InterruptedException();
        AppRoutingSettings appRoutingSettings = VpnPolicy.instance.getRouteCache(vpnService).getAppRoutingSettings();
        Context applicationContext = vpnService.getApplicationContext();
        Checks.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        PackageResolver packageResolver = new PackageResolver(applicationContext);
        // Exclusions come from the cached app routing settings, this app's uid and the resolver's
        // resolve method, which is passed in as the lookup.
        List filterPackages = VpnConfigParser.filterPackages(appRoutingSettings, vpnService.getApplicationInfo().uid, new StringLookup(1, packageResolver, PackageResolver.class, "resolve", "resolve(Ljava/lang/String;)Lnet/beltevan/vpn/AppRoutingPackage;", 0, 0));
        // This is null below API 29, and areEqual treats null as not TRUE, so the refusal fires
        // only where lockdown can be queried.
        Boolean valueOf2 = sdkInt >= 29 ? Boolean.valueOf(vpnService.isLockdownEnabled()) : null;
        if (!filterPackages.isEmpty() && Checks.areEqual(valueOf2, Boolean.TRUE)) {
            throw new TunnelException("routing_lockdown", "Для приложений без VPN отключите «Блокировать соединения без VPN» в настройках Android.");
        }
        Iterator it2 = filterPackages.iterator();
        while (it2.hasNext()) {
            String packageName = (String) it2.next();
            Checks.checkNotNullParameter(packageName, "name");
            // A package uninstalled since the settings were saved throws NameNotFoundException and
            // is skipped.
            try {
                Checks.checkNotNull(builderMtu.addDisallowedApplication(packageName));
            } catch (PackageManager.NameNotFoundException unused) {
            }
        }
        if (!(Boolean) isCurrent.get()) throw new InterruptedException();
        // establish returns null when Android does not create the interface, for example when the
        // VPN permission is not granted.
        ParcelFileDescriptor parcelFileDescriptorEstablish = builderMtu.establish();
        if (parcelFileDescriptorEstablish == null) throw new IllegalStateException("Android не открыл защищенный интерфейс");
        // detachFd hands over the raw descriptor; from here TunnelDevice owns it, and closing the
        // ParcelFileDescriptor no longer closes it.
        int iDetachFd = parcelFileDescriptorEstablish.detachFd();
        tunnel.configure(iDetachFd, config, tunnelParameters.network);
        // If start was superseded during configure, stop closes the device that was just set up
        // before the interruption is thrown.
        if (!(Boolean) isCurrent.get()) {
            stop(false);
            throw new InterruptedException();
        }
        running = true;
        NetworkContext networkContext = VpnConfigParser.resolveNetworkSnapshot(vpnService, tunnelParameters.network).context;
        TunnelSession tunnelSession = new TunnelSession(tunnelParameters.sessionId, networkContext, store, tunnel, startedAtMillis, reporter);
        // The session is marked connected before its first telemetry is read and sent to the
        // reporter.
        tunnelSession.connected.set(true);
        reporter.accept(tunnelSession.readTelemetry());
        TelemetryTask telemetryTask = new TelemetryTask(6, tunnelSession);
        Thread thread = new Thread(telemetryTask);
        thread.setName("TidewellTransportTelemetry");
        thread.start();
        // The thread is kept on the session so stop can interrupt it; the session is published
        // last, once fully set up.
        tunnelSession.thread = thread;
        session = tunnelSession;
    }

    public TunnelController(BeltevanVpnService vpnService, VpnRequestContext store, ConnectionTracker diagnostics, RequestTicket ticket, StateUpdater reporter) {
        Checks.checkNotNullParameter(diagnostics, "diagnostics");
        this.vpnService = vpnService;
        this.store = store;
        this.reporter = reporter;
        this.tunnel = new TunnelDevice(vpnService, diagnostics, ticket);
        this.lock = new Object();
    }

    // Throws InterruptedException without declaring it once the tunnel is stopped or the thread interrupted.
    public final void ensureRunning() {
        try {
            if (!this.running || Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Captured telemetry comes from the live session, or from the service's static statsSnapshot
     * when there is no session. If captureStats is false or nothing is available, the final report
     * is a blank placeholder.
     */
    public final synchronized void stop(boolean captureStats) {
        TunnelTelemetry telemetry;
        if (captureStats) {
            TunnelSession tunnelSession = this.session;
            if (tunnelSession != null) {
                telemetry = tunnelSession.readTelemetry();
            } else {
                TunnelTelemetry tunnelTelemetry = BeltevanVpnService.statsSnapshot.get();
                telemetry = tunnelTelemetry;
            }
        } else {
            telemetry = null;
        }
        // running drops before the socket is closed, so a probe woken by the close throws
        // InterruptedException in ensureRunning instead of trying the next target.
        this.running = false;
        synchronized (this.lock) {
            try {
                Socket socket = this.socket;
                if (socket != null) {
                    socket.close();
                }
            } catch (Throwable th) {
                // A failure to close is recorded through ResultUtils.failure and otherwise
                // ignored, so teardown continues.
                ResultUtils.failure(th);
            }
            this.socket = null;
        }
        TunnelSession tunnelSession2 = this.session;
        if (tunnelSession2 != null) {
            // The session is marked as no longer connected and its latency holder is emptied;
            // measureLatency checks connected before it stores a sample.
            tunnelSession2.connected.set(false);
            tunnelSession2.statsRef.holder.set(null);
            Thread thread = tunnelSession2.thread;
            if (thread != null) {
                thread.interrupt();
            }
            tunnelSession2.thread = null;
        }
        this.session = null;
        this.tunnel.close();
        StateUpdater updater = this.reporter;
        TunnelTelemetry tunnelTelemetry2;
        // The final report keeps the session id, byte counts, handshake time, transport, identity
        // and request context, but passes false, -1 and 0 in the other slots. Without captured
        // data, every field is empty, zero or "unknown", and the controller's own store is
        // attached.
        if (telemetry != null) {
            String str = telemetry.sessionId;
            long j = telemetry.rxBytes;
            long j2 = telemetry.txBytes;
            long j3 = telemetry.lastHandshakeAtMillis;
            String str2 = telemetry.networkTransport;
            String str3 = telemetry.networkIdentity;
            VpnRequestContext requestContext = telemetry.requestContext;
            Checks.checkNotNullParameter(str, "sessionId");
            Checks.checkNotNullParameter(str3, "networkIdentity");
            tunnelTelemetry2 = new TunnelTelemetry(str, j, j2, false, j3, -1, str2, str3, 0L, requestContext);
        } else {
            VpnRequestContext vpnRequestContext = this.store;
            tunnelTelemetry2 = new TunnelTelemetry("", 0L, 0L, false, 0L, -1, "unknown", "", 0L, vpnRequestContext);
        }
        updater.accept(tunnelTelemetry2);
    }

    /**
     * Returns the median of up to three timings from the first fixed target that answers within
     * 10000 ms, or null if there is no session or no answer.
     */
    public final Integer measureLatency() {
        TunnelSession tunnelSession = this.session;
        Integer numAwaitInteger = null;
        if (tunnelSession == null) {
            return null;
        }
        List listListOf = ArrayUtils.asList(new InetSocketAddress[]{new InetSocketAddress("1.1.1.1", 443), new InetSocketAddress("8.8.8.8", 53), new InetSocketAddress("9.9.9.9", 443)});
        int targetCount = listListOf.size();
        final ElapsedRealtimeClock elapsedRealtimeFunction = ElapsedRealtimeClock.CLOCK;
        // ensureRunning is passed in as the check, so every attempt can abort once stop has run.
        PresenceTask ensureRunningRef = new PresenceTask(0, this, TunnelController.class, "ensureRunning", "ensureRunning()V", 0, 0, 1);
        SocketConnector connector = new SocketConnector(this, listListOf);
        SleepFunction sleepFunction = SleepFunction.SLEEP;
        if (targetCount <= 0) throw new IllegalArgumentException("Failed requirement.");
        // A single deadline, 10000 ms after the first clock read, bounds all rounds, sleeps and
        // extra samples.
        long jLongValue = ((Number) elapsedRealtimeFunction.get()).longValue() + 10000L;
        loop0:
        while (((Number) elapsedRealtimeFunction.get()).longValue() < jLongValue) {
            for (int i = 0; i < targetCount; i++) {
                // Targets are tried in list order; null means target i gave no timing, so the next
                // target is tried.
                Integer numAwaitInteger2 = VpnConfigParser.awaitInteger(ensureRunningRef, jLongValue, connector, i);
                if (numAwaitInteger2 == null) continue;
                ArrayList samples = new ArrayList(ArrayUtils.asList(new Integer[]{numAwaitInteger2}));
                // The first target that answers gets up to two more attempts while time remains.
                // Failed extra attempts are left out, so 1 to 3 samples reach the median.
                for (int attempt = 0; attempt < 2; attempt++) {
                    if (((Number) elapsedRealtimeFunction.get()).longValue() < jLongValue) {
                        Number numAwaitInteger3 = VpnConfigParser.awaitInteger(ensureRunningRef, jLongValue, connector, i);
                        if (numAwaitInteger3 != null) {
                            samples.add(Integer.valueOf(numAwaitInteger3.intValue()));
                        }
                    }
                }
                if (samples.size() > 1) {
                    Collections.sort(samples);
                }
                // Median of the collected samples
                int size = samples.size() / 2;
                // Example: sorted [35, 40, 50] has an odd size of 3, so index 1 gives 40. [30, 45]
                // is even, so (30 + 45) / 2 gives 37 after integer division.
                if (samples.size() % 2 != 1) {
                    numAwaitInteger = Integer.valueOf((int) ((((Number) samples.get(size - 1)).longValue() + ((Number) samples.get(size)).longValue()) / 2));
                } else {
                    numAwaitInteger = (Integer) samples.get(size);
                }
                // A median from one target ends both loops; the remaining targets are not tried.
                break loop0;
            }
            // This is reached only when no target answered in the round: wait at most 250 ms, or
            // less if the deadline is nearer.
            long jLongValue2 = jLongValue - ((Number) elapsedRealtimeFunction.get()).longValue();
            if (jLongValue2 > 0) {
                sleepFunction.accept(Math.min(250L, jLongValue2));
            }
        }
        // Throws InterruptedException if the tunnel stopped during measurement, even when a median
        // was found.
        ensureRunning();
        if (numAwaitInteger != null) {
            int i2 = numAwaitInteger.intValue();
            // The sample is stored only while the session is connected and its tunnel handle is
            // not -1; otherwise the median is returned without being recorded.
            if (tunnelSession.connected.get() && tunnelSession.tunnelHandle.handle != -1) {
                if (i2 <= 0) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                LatencyStore statsRef = tunnelSession.statsRef;
                if (i2 <= 0) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                // The latency store's clock supplies the timestamp, which must be positive.
                long sampledAt = ((Number) statsRef.clock.get()).longValue();
                if (sampledAt <= 0L) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                statsRef.holder.set(new TunnelLatencySample(sampledAt, i2));
                tunnelSession.callback.accept(tunnelSession.readTelemetry());
                return numAwaitInteger;
            }
        }
        return numAwaitInteger;
    }

    /**
     * Returns true as soon as one of the two fixed targets accepts a connection within 1500 ms,
     * and false if both fail. Throws InterruptedException once the tunnel is stopped.
     */
    public final boolean probeReachable() throws InterruptedException, IOException {
        Iterator it = ArrayUtils.asList(new InetSocketAddress[]{new InetSocketAddress("1.1.1.1", 443), new InetSocketAddress("9.9.9.9", 443)}).iterator();
        while (it.hasNext()) {
            InetSocketAddress inetSocketAddress = (InetSocketAddress) it.next();
            ensureRunning();
            Socket socket = new Socket();
            boolean zConnected = false;
            try {
                // The running check and the socket publish happen under the lock that stop uses.
                // Either stop sees this socket and closes it, or this check throws.
                synchronized (this.lock) {
                    ensureRunning();
                    this.socket = socket;
                }
                socket.connect(inetSocketAddress, 1500);
                ensureRunning();
                zConnected = true;
            } catch (IOException unused) {
                // Tells apart a close caused by stop, which throws here, from an ordinary connect
                // failure, which moves on to the next target.
                ensureRunning();
            } finally {
                synchronized (this.lock) {
                    // Clears the field only if it still holds this socket, since stop may already
                    // have set it to null.
                    if (this.socket == socket) {
                        this.socket = null;
                    }
                }
                try {
                    socket.close();
                } catch (Throwable th) {
                    ResultUtils.failure(th);
                }
            }
            if (zConnected) return true;
        }
        return false;
    }

    /**
     * Polls every 50 ms for up to 12000 ms until the session has a handshake time above zero and a
     * positive probe latency, then returns that latency. A last check after the deadline returns
     * it or null.
     */
    public final Integer awaitLatency() throws InterruptedException {
        TunnelSession tunnelSession = this.session;
        if (tunnelSession == null) return null;
        long jElapsedRealtime = SystemClock.elapsedRealtime() + 12000;
        while (SystemClock.elapsedRealtime() < jElapsedRealtime) {
            // Ends the wait with InterruptedException as soon as the tunnel is stopped.
            ensureRunning();
            TunnelTelemetry telemetry = tunnelSession.readTelemetry();
            int i = tunnelSession.probeLatencyMs.get();
            Integer numValueOf2 = telemetry.lastHandshakeAtMillis > 0 && i > 0 ? Integer.valueOf(i) : null;
            if (numValueOf2 != null) {
                return numValueOf2.intValue();
            }
            Thread.sleep(50L);
        }
        TunnelTelemetry telemetry2 = tunnelSession.readTelemetry();
        int i2 = tunnelSession.probeLatencyMs.get();
        return (telemetry2.lastHandshakeAtMillis <= 0 || i2 <= 0) ? null : Integer.valueOf(i2);
    }

    /**
     * The cast to the unchecked type parameter T checks nothing, so any Throwable, including
     * InterruptedException, leaves unchanged. The caller's throw keyword only ends the statement.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
