/*
 * Runs the device VPN as an Android VpnService that takes connect and disconnect intents, picks a
 * physical network to route over and runs each connection attempt on its own worker thread. Each
 * new attempt bumps a generation counter, so callbacks and workers from older attempts can check
 * it and drop their results. Stage, active profile and traffic statistics live in static atomic
 * fields that other code reads. Retries, grace periods for switching networks and health checks
 * are posted on a main-thread handler, and each foreground notification update reuses the same id.
 * A disconnect, a revoke or destroying the service tears down the session and resets all network
 * state in a fixed order.
 */
package net.beltevan.vpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;



import app.vpn.config.VpnConfigParser;

import app.tunnel.HostHelper;

import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import notification.ChannelFactory;


import requests.PendingRequestRegistry;
import textspan.NoBranchMatchedException;

import app.tunnel.ConnectionRecord;
import app.tunnel.BackgroundTask;
import app.tunnel.ConnectStartTask;
import app.tunnel.ConnectionAttempt;
import app.tunnel.ConnectionRequest;
import app.tunnel.ConnectionTracker;
import app.tunnel.ElapsedRealtimeClock;
import app.tunnel.HealthTracker;
import app.tunnel.HexFormatter;
import app.tunnel.Milestone;
import app.tunnel.NetworkCandidate;
import app.tunnel.NetworkHealthRunnable;
import app.tunnel.NotificationHelper;
import app.tunnel.PresenceManager;
import app.tunnel.RequestTicket;
import tunnel.RouteAction;
import tunnel.RouteChange;
import app.tunnel.RouteSelector;
import app.tunnel.VpnPolicy;
import app.tunnel.ServiceTask;
import app.tunnel.Stage;
import app.tunnel.StateUpdater;
import app.tunnel.TunnelController;
import app.tunnel.TunnelTelemetry;
import app.tunnel.VpnNetworkCallback;
import app.tunnel.VpnRequestContext;
import app.tunnel.VpnSnapshot;
import app.tunnel.VpnStage;
import app.checks.Checks;
import app.result.ResultUtils;
import app.text.StringUtils;
import app.util.ArrayUtils;
import app.util.CollectionUtils;
import app.util.EmptyLists;


public final class BeltevanVpnService extends VpnService {
    /**
     * Held while the generation is bumped and while stage and statistics are published, so a
     * worker from an older generation cannot publish between those steps.
     */
    public static final Object stateLock = new Object();
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance.
     */
    public static volatile WeakReference<BeltevanVpnService> instance = new WeakReference<>(null);
    /**
     * onStartCommand checks a request id against this registry under its own monitor and consumes
     * any pending entry for that id.
     */
    public static final PendingRequestRegistry pendingRequests = new PendingRequestRegistry();
    /**
     * Read by scheduleHealthCheck, which runs only while the stage is CONNECTED.
     */
    public static final AtomicReference<VpnSnapshot> state = new AtomicReference<>(
        new VpnSnapshot(VpnStage.DISCONNECTED, "Защита выключена")
    );
    /**
     * Profile id of the configuration being served, or "" when none.
     */
    public static final AtomicReference<String> activeId = new AtomicReference<>("");
    /**
     * Replaced with an all-empty record, tagged with the current request, each time a session
     * stops.
     */
    public static final AtomicReference<TunnelTelemetry> statsSnapshot =
        new AtomicReference<>(new TunnelTelemetry("", 0L, 0L, false, 0L, -1, "unknown", "", 0L, null));
    /**
     * All delayed work (reconnects, health checks, pending starts) is posted here so that
     * removeCallbacks can cancel it from the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Incremented by every stopCurrentSession; an attempt keeps the value it started with, and
     * isCurrentGeneration and isCurrentSession compare against it.
     */
    public final AtomicInteger generation = new AtomicInteger(0);
    /**
     * Holds diagnostic records for non-probe attempts; createSession and stopCurrentSession finish
     * the open ticket.
     */
    public final ConnectionTracker sessionLog = new ConnectionTracker();
    public Runnable pendingStart;
    public ConnectionRequest currentConfig;
    public ConnectionAttempt session;
    public NetworkHealthRunnable scheduledCheck;
    public VpnNetworkCallback networkCallback;
    public Thread monitorThread;
    public Integer startId;
    public boolean destroyed;
    /**
     * True while reconnectRunnable is posted, so scheduleReconnect posts it at most once unless
     * forced.
     */
    public boolean refreshScheduled;
    /**
     * Set by waitForNetwork and cleared when a worker starts or state is reset; onNetworksChanged
     * treats it as a reason to connect and keeps polling while it is set.
     */
    public boolean needsRetry;
    /**
     * Long.MIN_VALUE means no network change has been recorded, and scheduleHealthCheck then
     * applies no cooldown.
     */
    public long lastChangeElapsed = Long.MIN_VALUE;

    /**
     * The selector's clock drives the grace timing in onNetworksChanged.
     */
    public final RouteSelector networkSelector =
        new RouteSelector(ElapsedRealtimeClock.CLOCK);

    /**
     * Reset for each new connect request and keyed by connectionKey; canRetry and advance gate
     * reconnects for that key.
     */
    public final HealthTracker connectionGuard = new HealthTracker();
    /**
     * Consulted by collectNetworks before the system is asked for a network's capabilities.
     */
    public final LinkedHashMap<Network, NetworkCapabilities> capabilityCache = new LinkedHashMap<>();
    /**
     * Networks here are listed as known but never offered as candidates.
     */
    public final LinkedHashSet<Network> blockedNetworks = new LinkedHashSet<>();
    /**
     * A network here is still offered but with its last candidate flag false.
     */
    public final LinkedHashSet<Network> failedNetworks = new LinkedHashSet<>();
    /**
     * If the selected network is found here, onNetworksChanged removes it and reconnects on it.
     */
    public final LinkedHashSet<Network> staleNetworks = new LinkedHashSet<>();

    public final HostHelper bootstrapper = new HostHelper(5, this);

    /**
     * scheduleReconnect posts this task and resetNetworkState removes it.
     */
    public final ServiceTask reconnectRunnable = new ServiceTask(1, this);

    /**
     * For request id "r1" and profile "p2" the key is "r1:p2", which ties the connectionGuard
     * counters to one request.
     */
    public static String connectionKey(ConnectionRequest config) {
        return config.requestId + ":" + config.profileId;
    }

    // Bits in defaults select default values: 1 = delay, 2 = do not replace a pending check, 4 = not immediate
    public static void scheduleHealthCheck(BeltevanVpnService service, long delayMillis, boolean immediate, int defaults) {
        // Example: defaults 1 gives a delay of 20000 ms, keeps any given immediate flag and lets a
        // new check replace a pending one.
        if ((defaults & 1) != 0) {
            delayMillis = 20000L;
        }
        boolean replace = (defaults & 2) == 0;
        if ((defaults & 4) != 0) {
            immediate = false;
        }
        Handler handler = service.handler;
        ConnectionRequest config = service.currentConfig;
        // Checks run only for a non-probe request whose attempt is still the current session and
        // only while the stage is CONNECTED.
        if (config == null) return;
        ConnectionAttempt attempt = service.session;
        if (attempt == null || config.isProbe || !service.isCurrentSession(config, attempt)
            || state.get().stage != VpnStage.CONNECTED) {
            return;
        }
        Thread monitor = service.monitorThread;
        // No new check is queued while a monitor thread is still running.
        if (monitor != null && monitor.isAlive()) return;
        NetworkHealthRunnable pending = service.scheduledCheck;
        // With bit 2 set an already queued check is kept; otherwise it is cancelled and replaced.
        if (pending != null && !replace) return;
        if (pending != null) handler.removeCallbacks(pending);
        NetworkHealthRunnable check = service.scheduledCheck = new NetworkHealthRunnable(service, config, attempt, 1);
        long lastChange = service.lastChangeElapsed;
        long sinceChange = SystemClock.elapsedRealtime() - lastChange;
        // Keep at least 5 seconds between a network change and the next check
        long cooldown = 0L;
        // The guard also stops the overflowed difference from elapsedRealtime minus Long.MIN_VALUE
        // from being used. Example: a change 3000 ms ago leaves 2000 ms of cooldown; a change 7000
        // ms ago gives a negative remainder and no cooldown.
        if (!immediate && lastChange != Long.MIN_VALUE) {
            long remaining = 5000L - sinceChange;
            if (remaining >= 0L) {
                cooldown = remaining;
            }
        }
        // The longer of the requested delay and the remaining cooldown wins, so a 20000 ms delay
        // is never shortened.
        handler.postDelayed(check, Math.max(delayMillis, cooldown));
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = new java.lang.ref.WeakReference<>(this);
        // Called for its effect on the shared store; the returned value is not kept.
        PresenceManager.lock.getProfileStore(this);
    }

    @Override
    public final void onDestroy() {
        // Comparing with this keeps a newer service instance's reference from being cleared.
        if (instance.get() == this) instance.clear();
        // Set first so that scheduleReconnect and isCurrentSession refuse any work posted during
        // teardown.
        destroyed = true;
        // The config is cleared before stopCurrentSession, which then publishes the disconnecting
        // stage, and the final disconnected stage is set afterwards.
        currentConfig = null;
        startId = null;
        networkSelector.reset();
        resetNetworkState();
        stopCurrentSession();
        activeId.set("");
        VpnPolicy.setStage(VpnStage.DISCONNECTED, "Защита выключена");
        super.onDestroy();
    }

    @Override
    public final void onRevoke() {
        // revokeVpn changes handler-owned state, so it runs directly only on the main looper; from
        // any other thread a task is posted to the main handler.
        if (Checks.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            revokeVpn();
        } else {
            handler.post(new ServiceTask(0, this));
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int receivedStartId) {
        String action = intent != null ? intent.getAction() : null;
        // A missing intent or action does nothing and asks the system not to restart the service.
        if (action == null) return START_NOT_STICKY;
        switch (action) {
            case "net.beltevan.vpn.action.CONNECT": {
                String emailExtra = intent.getStringExtra("email");
                String email = emailExtra == null ? "" : emailExtra;
                String deviceIdExtra = intent.getStringExtra("device_id");
                String deviceId = deviceIdExtra == null ? "" : deviceIdExtra;
                String apiBaseUrlExtra = intent.getStringExtra("api_base_url");
                String apiBaseUrl = apiBaseUrlExtra == null ? "" : apiBaseUrlExtra;
                // Blank entries are dropped after trimming, so [" a ", "", "b"] becomes ["a",
                // "b"]; a missing list becomes an empty one.
                ArrayList<String> legacyApiBaseUrls =
                    intent.getStringArrayListExtra("api_base_urls");
                List<String> apiBaseUrls;
                if (legacyApiBaseUrls != null) {
                    ArrayList<String> trimmedUrls = new ArrayList<>();
                    for (String url : legacyApiBaseUrls) {
                        String trimmed = StringUtils.trim(url).toString();
                        if (trimmed.length() > 0) {
                            trimmedUrls.add(trimmed);
                        }
                    }
                    apiBaseUrls = trimmedUrls;
                } else {
                    apiBaseUrls = EmptyLists.EMPTY;
                }
                String apiTokenExtra = intent.getStringExtra("api_token");
                String apiToken = apiTokenExtra == null ? "" : apiTokenExtra;
                // Missing numeric extras default to 0, as the server port does below.
                long cacheExpiresAtMillis = intent.getLongExtra("cache_expires_at_millis", 0L);
                String serverIdExtra = intent.getStringExtra("server_id");
                String serverId = serverIdExtra == null ? "" : serverIdExtra;
                String serverHostExtra = intent.getStringExtra("server_host");
                String serverHost = serverHostExtra == null ? "" : serverHostExtra;
                int serverPort = intent.getIntExtra("server_port", 0);
                String protocolExtra = intent.getStringExtra("protocol");
                String protocol = protocolExtra == null ? "" : protocolExtra;
                String routeModeExtra = intent.getStringExtra("route_mode");
                String routeMode = routeModeExtra == null ? "" : routeModeExtra;
                String locationCodeExtra = intent.getStringExtra("location_code");
                String locationCode = locationCodeExtra == null ? "" : locationCodeExtra;
                String locationNameExtra = intent.getStringExtra("location_name");
                String locationName = locationNameExtra == null ? "" : locationNameExtra;
                String profileIdExtra = intent.getStringExtra("profile_id");
                String profileId = profileIdExtra == null ? "" : profileIdExtra;
                String profileNameExtra = intent.getStringExtra("profile_name");
                String profileName = profileNameExtra == null ? "" : profileNameExtra;
                String payloadExtra = intent.getStringExtra("runtime_config_payload");
                String runtimeConfigPayload = payloadExtra == null ? "" : payloadExtra;
                String requestProfileId = intent.getStringExtra("profile_id");
                // Only the request id is taken from the parsed result; the raw request_id, profile
                // id and probe flag are passed in to derive it.
                String requestId = VpnConfigParser.createRequest(
                    intent.getStringExtra("request_id"),
                    requestProfileId != null ? requestProfileId : "",
                    intent.getBooleanExtra("is_probe", false)
                ).requestId;
                boolean isProbe = intent.getBooleanExtra("is_probe", false);

                ConnectionRequest cfg = new ConnectionRequest(
                    email, deviceId, apiBaseUrl, apiBaseUrls,
                    apiToken, cacheExpiresAtMillis, serverId, serverHost, serverPort,
                    protocol, routeMode, locationCode, locationName,
                    profileId, profileName, runtimeConfigPayload,
                    requestId, isProbe
                );

                // A request id is accepted once; probes only when they were registered beforehand
                boolean accepted;
                // The pending entry is removed whether or not the request is accepted. Example: a
                // probe whose id was never registered is rejected, while a non-probe is accepted
                // as long as its id is not in usedRequestIds.
                synchronized (pendingRequests) {
                    boolean wasPending = pendingRequests.requests.remove(requestId) != null;
                    accepted = !pendingRequests.usedRequestIds.contains(requestId)
                        && (!isProbe || wasPending);
                }
                if (!accepted) {
                    // A rejected start stops the service only when nothing is being served; a
                    // running connection is left alone.
                    if (currentConfig == null) stopSelfResult(receivedStartId);
                    return START_NOT_STICKY;
                }

                // Foregrounding happens before any network work, and notification id 2105 is the
                // one later updated and cancelled.
                startId = receivedStartId;
                startForeground(2105, buildNotification("Подключение..."));
                // Resetting unregisters the network callback and nulls it, so the block below
                // registers a fresh one for this request.
                resetNetworkState();
                networkSelector.reset();

                ConnectionRequest activeConfig = cfg;
                currentConfig = activeConfig;
                String key = connectionKey(activeConfig);
                // The guard is reset again after resetNetworkState cleared it, now keyed to this
                // request and active only for non-probes.
                connectionGuard.revision += 1L;
                connectionGuard.attempts = 0;
                connectionGuard.failures = 0;
                connectionGuard.requestKey = key;
                connectionGuard.active = !isProbe;
                needsRetry = false;

                if (networkCallback == null) {
                    ConnectivityManager manager = getSystemService(ConnectivityManager.class);
                    VpnNetworkCallback callback = new VpnNetworkCallback(this);
                    networkCallback = callback;
                    // Only networks with internet and without the VPN transport are tracked, so
                    // the tunnel's own network is never reported.
                    NetworkRequest request = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        .build();
                    try {
                        manager.registerNetworkCallback(request, callback);
                    } catch (RuntimeException cause) {
                        // A failed registration leaves monitoring off; the connection still starts
                        // with the network chosen below.
                        networkCallback = null;
                        Log.w("BeltevanVpn", "Physical network monitoring unavailable", cause);
                    }
                }

                // With no usable network the service waits and polls instead of starting a worker.
                Network initialNetwork = (Network) networkSelector.select(collectNetworks());
                if (initialNetwork != null) {
                    startVpnWorker(activeConfig, initialNetwork, "Готовим защищенный канал");
                } else {
                    waitForNetwork();
                }
                // Non-probe requests ask the system to restart with the same intent; probes are
                // not restarted.
                return activeConfig.isProbe ? START_NOT_STICKY : START_REDELIVER_INTENT;
            }
            case "net.beltevan.vpn.action.DISCONNECT":
                stopVpn(receivedStartId);
                return START_NOT_STICKY;
            // Any unrecognised action is handled like a disconnect.
            default:
                stopVpn(receivedStartId);
                return START_NOT_STICKY;
        }
    }

    public final void resetNetworkState() {
        // Cancelling the reconnect post and clearing its flag together keeps scheduleReconnect
        // able to post again.
        handler.removeCallbacks(reconnectRunnable);
        refreshScheduled = false;
        needsRetry = false;
        capabilityCache.clear();
        blockedNetworks.clear();
        failedNetworks.clear();
        staleNetworks.clear();
        connectionGuard.requestKey = null;
        connectionGuard.active = false;
        connectionGuard.revision += 1L;
        connectionGuard.attempts = 0;
        connectionGuard.failures = 0;

        VpnNetworkCallback callback = networkCallback;
        if (callback == null) return;
        // The field is nulled before unregistering, so a failing unregister still leaves no
        // callback recorded, and its error is ignored.
        networkCallback = null;
        try {
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(callback);
        } catch (Throwable ignored) {}
    }

    /**
     * Re-evaluates the route on each network change; it exits early when nothing is being served
     * or the guard or the last failure forbids another attempt.
     */
    public final void onNetworksChanged() {
        ConnectionRequest cfg = currentConfig;
        if (cfg == null) return;
        boolean isProbe = cfg.isProbe;
        if (!isAllowed(cfg)) return;

        ArrayList<NetworkCandidate> candidates = collectNetworks();
        RouteChange event = null;
        // A better network is taken over only after it stays the best one for a short grace period
        selection:
        {
            // Switching is considered only while the selector has its pending flag set; if the
            // best network equals the current one, any waiting candidate is dropped.
            if (networkSelector.pending) {
                Object best = networkSelector.pick(candidates);
                if (!Checks.areEqual(best, networkSelector.selected)) {
                    NetworkCandidate current = null;
                    for (Object item : networkSelector.filterUsable(candidates)) {
                        if (Checks.areEqual(((NetworkCandidate) item).network, networkSelector.selected)) {
                            current = (NetworkCandidate) item;
                            break;
                        }
                    }
                    NetworkCandidate next = null;
                    for (Object item : networkSelector.filterUsable(candidates)) {
                        if (Checks.areEqual(((NetworkCandidate) item).network, best)) {
                            next = (NetworkCandidate) item;
                            break;
                        }
                    }
                    // Both networks must be usable and the current one not blocked for a grace
                    // period to apply; otherwise the switch happens at once.
                    if (current != null && next != null && !networkSelector.isBlocked(current.network)) {
                        // Example: a candidate first seen at 10000 ms and checked at 10400 ms with
                        // a 1000 ms grace leaves 600 ms, which is stored and the switch is
                        // deferred.
                        long grace = !current.validated && next.validated ? 750L : 1000L;
                        // The timer starts only when a new best network appears, so repeated
                        // callbacks for the same one do not restart it.
                        if (!Checks.areEqual(networkSelector.candidate, best)) {
                            networkSelector.candidate = best;
                            networkSelector.candidateTime = ((Number) networkSelector.clock.get()).longValue();
                        }
                        long remaining = grace
                            - (((Number) networkSelector.clock.get()).longValue() - networkSelector.candidateTime);
                        if (remaining > 0L) {
                            networkSelector.candidateExpiry = remaining;
                            break selection;
                        }
                    }
                    // Once the grace has run out the best network becomes selected and a route
                    // change is recorded.
                    networkSelector.selected = best;
                    networkSelector.clearCandidate();
                    event = new RouteChange(best);
                } else {
                    networkSelector.clearCandidate();
                }
            }
        }

        Network selected = (Network) networkSelector.selected;
        boolean reselected = false;

        // A stale selected network forces a reconnect on it unless the selector has excluded it.
        if (selected != null && staleNetworks.remove(selected)) {
            if (!networkSelector.excluded.contains(selected)) reselected = true;
        }

        // After a switch, earlier staleness marks no longer apply.
        if (event != null) staleNetworks.clear();

        String key = connectionKey(cfg);
        boolean needsConnect = event != null || reselected || needsRetry;
        RouteAction routeAction = RouteAction.NONE;
        // Example: a route change that leaves no selected network gives WAIT; a selected network
        // with a change, a stale mark or a pending retry gives CONNECT; otherwise nothing happens.
        if (connectionGuard.canRetry(key, isProbe)) {
            if (event != null && selected == null) {
                routeAction = RouteAction.WAIT;
            } else if (selected != null && needsConnect) {
                routeAction = RouteAction.CONNECT;
            }
        }
        ConnectionRequest finalCfg = cfg;
        switch (routeAction) {
            case CONNECT:
                connectionGuard.advance(connectionKey(finalCfg), finalCfg.isProbe);
                Network firstNetwork = selected;
                // CONNECT is chosen only with a selected network, so this throw is not reached
                // through that branch.
                if (firstNetwork == null) throw new IllegalArgumentException("Required value was null.");
                startVpnWorker(finalCfg, firstNetwork, "Обновляем защищенный маршрут");
                break;

            case WAIT:
                connectionGuard.advance(connectionKey(finalCfg), finalCfg.isProbe);
                waitForNetwork();
                break;

            case NONE:
                break;

            default:
                throw new NoBranchMatchedException();
        }

        // A deferred switch forces a reconnect post timed to the remaining grace, so the choice is
        // re-checked when it ends.
        Number candidateWaitDelay = networkSelector.candidateExpiry;
        if (candidateWaitDelay != null) {
            scheduleReconnect(candidateWaitDelay.longValue(), true);
        }

        // While still waiting, non-probe requests keep re-checking every 2000 ms.
        if (needsRetry && !isProbe) {
            scheduleReconnect(2000L, false);
        }
    }

    public final boolean isAllowed(ConnectionRequest cfg) {
        // An attempt whose retryableFailure is Boolean.FALSE blocks further tries; null counts as
        // retryable.
        boolean allowed = connectionGuard.canRetry(connectionKey(cfg), cfg.isProbe);
        ConnectionAttempt attempt = session;
        return allowed && !(
            attempt != null && Checks.areEqual(attempt.retryableFailure, Boolean.FALSE)
        );
    }

    public final void waitForNetwork() {
        // Set before the session stops so the next network change or poll treats a connect as
        // needed.
        needsRetry = true;
        stopCurrentSession();
        String profileId = currentConfig != null ? currentConfig.profileId : null;
        String safeProfileId = profileId == null ? "" : profileId;
        activeId.set(safeProfileId);
        VpnPolicy.setStage(VpnStage.PREPARING, "Ожидаем подключение к интернету");
        getSystemService(NotificationManager.class).notify(2105, buildNotification("Ожидаем подключение к интернету"));

        ConnectionRequest cfg = currentConfig;
        // Probes do not poll; they only react to network callbacks.
        if (cfg == null || cfg.isProbe) return;
        scheduleReconnect(2000L, false);
    }

    public final void scheduleReconnect(long delay, boolean force) {
        if (destroyed || currentConfig == null) return;
        // Forcing replaces a pending post with the new delay. Example: a 2000 ms post replaced by
        // a forced 600 ms post runs after 600 ms, while an unforced call with one pending does
        // nothing.
        if (force) {
            handler.removeCallbacks(reconnectRunnable);
            refreshScheduled = false;
        }
        if (!refreshScheduled) {
            refreshScheduled = true;
            handler.postDelayed(reconnectRunnable, delay);
        }
    }

    public final void startVpnWorker(ConnectionRequest config, Network network, String message) {
        // Stopping the previous session returns the new generation, which this attempt and its
        // state updater carry.
        int currentGen = stopCurrentSession();
        needsRetry = false;
        activeId.set(config.profileId);

        RequestTicket diagTicket;
        try {
            // A failure to create the diagnostic record only leaves the attempt without a ticket.
            diagTicket = createSession(config, network, currentGen);
        } catch (Throwable failure) {
            diagTicket = null;
        }

        int id = currentGen;
        VpnRequestContext snapshotContext = new VpnRequestContext(config.requestId, config.profileId, config.isProbe);
        TunnelController controller =
            new TunnelController(this, snapshotContext, sessionLog, diagTicket, new StateUpdater(id, this));

        ConnectionAttempt attempt = new ConnectionAttempt(currentGen, network, controller, config.isProbe, diagTicket);
        session = attempt;
        VpnPolicy.setStage(VpnStage.PREPARING, message);
        getSystemService(NotificationManager.class).notify(2105, buildNotification(message));

        Thread worker = new Thread(new ConnectStartTask(this, currentGen, diagTicket, config, network, controller, attempt));
        worker.setName("BeltevanVpnWorker");
        worker.start();
        // Stored on the attempt so stopCurrentSession can interrupt this thread.
        attempt.worker = worker;
    }

    /**
     * Builds a diagnostic record for a non-probe attempt and returns its ticket; probes only
     * finish the previous ticket and get null.
     */
    public final RequestTicket createSession(ConnectionRequest config, Network network, int gen)
        throws NoSuchAlgorithmException {
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (Throwable failure) {
            packageInfo = null;
        }
        NetworkCapabilities caps = getSystemService(ConnectivityManager.class).getNetworkCapabilities(network);
        // Transport values 1, 0 and 3 are Wi-Fi, cellular and ethernet in NetworkCapabilities,
        // checked in that order.
        String networkType = (caps != null && caps.hasTransport(1))
            ? "wifi"
            : (caps != null && caps.hasTransport(0))
                ? "cellular"
                : (caps != null && caps.hasTransport(3)) ? "ethernet" : "unknown";
        String versionName = packageInfo != null ? packageInfo.versionName : null;
        // On Android P and later the long version code is read; older releases use the int field.
        Long versionCode = (packageInfo != null)
            ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? Long.valueOf(packageInfo.getLongVersionCode())
                : Long.valueOf(packageInfo.versionCode))
            : null;
        // Null when the network's capabilities are unknown.
        Boolean capabilityFlag = (caps != null)
            ? Boolean.valueOf(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
            : null;

        synchronized (sessionLog) {
            RequestTicket previous = sessionLog.activeId;
            // The previous open ticket is finished before a new one replaces it.
            if (previous != null) {
                sessionLog.finish(previous);
            }
            sessionLog.activeId = null;
            if (!config.isProbe) {
                RequestTicket ticket = new RequestTicket((String) sessionLog.counter.get(), gen);
                // The record stores a fingerprint of the profile id, not the raw id.
                String profileRef = VpnPolicy.fingerprint(config.profileId);
                // Only report version names made of safe characters
                if (versionName != null
                    && !Pattern.compile("[A-Za-z0-9.+_-]{1,64}").matcher(versionName).matches()) {
                    versionName = null;
                }
                // A version code of zero or below is reported as null.
                Long positiveVersionCode = versionCode != null && versionCode.longValue() > 0L ? versionCode : null;
                // Produces an ISO-8601 UTC timestamp with milliseconds from the log's timer.
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                String startedAt = format.format(new Date(((Number) sessionLog.timer.get()).longValue()));
                long startedElapsed = ((Number) sessionLog.clock.get()).longValue();
                // Any type outside the three known ones is reported as "unknown".
                if (!ResultUtils.setOf(new String[]{"wifi", "cellular", "ethernet"}).contains(networkType)) {
                    networkType = null;
                }
                String reportedType = networkType == null ? "unknown" : networkType;
                ConnectionRecord record = new ConnectionRecord(ticket, config.requestId, profileRef, versionName,
                    positiveVersionCode, startedAt, startedElapsed, reportedType, capabilityFlag);
                record.milestones.add(new Milestone(Stage.PREPARE, 0L));
                sessionLog.sessions.addLast(record);
                // Keep only the three most recent attempts
                while (sessionLog.sessions.size() > 3) {
                    sessionLog.sessions.removeFirst();
                }
                sessionLog.activeId = ticket;
                return ticket;
            }
        }
        return null;
    }

    public final int stopCurrentSession() {
        // Cancels queued starts and checks and interrupts any running monitor before the
        // generation changes.
        if (pendingStart != null) handler.removeCallbacks(pendingStart);
        pendingStart = null;

        if (scheduledCheck != null) handler.removeCallbacks(scheduledCheck);
        scheduledCheck = null;

        if (monitorThread != null) monitorThread.interrupt();
        monitorThread = null;

        int gen;
        synchronized (stateLock) {
            // After this increment, isCurrentGeneration fails for every callback and worker
            // holding the old value.
            gen = generation.incrementAndGet();
            ConnectionRequest cfg = currentConfig;
            VpnRequestContext snapshotContext = cfg != null
                ? new VpnRequestContext(cfg.requestId, cfg.profileId, cfg.isProbe)
                : null;
            String profileId = cfg != null ? cfg.profileId : null;
            activeId.set(profileId == null ? "" : profileId);

            TunnelTelemetry emptyStats = new TunnelTelemetry(
                "", 0L, 0L, false, 0L, -1, "unknown", "", 0L, snapshotContext
            );
            // Re-entering stateLock is allowed since Java monitors are reentrant.
            synchronized (stateLock) {
                statsSnapshot.set(emptyStats);
            }

            // With no config this is a teardown and the stage becomes disconnecting; otherwise
            // another attempt follows and the stage is preparing.
            if (cfg == null) {
                VpnPolicy.setStage(VpnStage.DISCONNECTING, "Отключаем защищенный маршрут");
            } else {
                VpnPolicy.setStage(VpnStage.PREPARING, "Готовим защищенный канал");
            }
        }

        ConnectionAttempt attempt = session;
        // The session is detached before its worker is interrupted and its engine stopped, so
        // isCurrentSession fails for that attempt from now on.
        session = null;
        RequestTicket ticket = attempt != null ? attempt.diagnosticTicket : null;
        sessionLog.finish(ticket);
        if (attempt != null && attempt.worker != null) attempt.worker.interrupt();
        if (attempt != null) attempt.engine.stop(false);

        // Presence is reset to no profile and not connected.
        PresenceManager.lock.getProfileStore(this).updateState("", false, false);
        return gen;
    }

    public final boolean isCurrentGeneration(int gen) {
        // Also false once the calling thread is interrupted, as stopCurrentSession does to the old
        // worker.
        return gen == generation.get() && !Thread.currentThread().isInterrupted();
    }

    public final boolean isCurrentSession(ConnectionRequest cfg, ConnectionAttempt attempt) {
        // Config and attempt are compared by reference, so a new request with equal fields counts
        // as a different session.
        return !destroyed
            && currentConfig == cfg
            && session == attempt
            && attempt.generation == generation.get();
    }

    public final ArrayList<NetworkCandidate> collectNetworks() {
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        Network active = manager.getActiveNetwork();
        Network[] networks = manager.getAllNetworks();

        // Networks known from the system, the capability cache and the blocked set are merged and
        // deduplicated, keeping first-seen order.
        List<Network> allNetworks = ArrayUtils.asList(networks);
        ArrayList<Network> withCached = CollectionUtils.plus(allNetworks, capabilityCache.keySet());
        ArrayList<Network> known = CollectionUtils.plus(withCached, blockedNetworks);
        Iterable<Network> uniqueNetworks = CollectionUtils.toList(new LinkedHashSet<>(known));

        ArrayList<NetworkCandidate> result = new ArrayList<>();
        Network activeRef = active;
        for (Network network : uniqueNetworks) {
            if (networkSelector.excluded.contains(network) || blockedNetworks.contains(network)) {
                continue;
            }

            NetworkCapabilities caps = capabilityCache.get(network);
            if (caps == null) caps = manager.getNetworkCapabilities(network);
            // Networks whose capabilities cannot be read are left out.
            if (caps == null) continue;

            // Ethernet ranks above Wi-Fi, Wi-Fi above cellular, and any other transport gets 0.
            int priority = 0;
            if (caps.hasTransport(3)) priority = 30;
            else if (caps.hasTransport(1)) priority = 20;
            else if (caps.hasTransport(0)) priority = 10;

            // This flag needs internet capability and no recorded failure; the platform's
            // validated capability is passed separately.
            boolean validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && !failedNetworks.contains(network);

            result.add(new NetworkCandidate(
                network, priority,
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                network.equals(activeRef),
                caps.hasTransport(4),
                validated
            ));
        }
        return result;
    }

    public final boolean updateState(int gen, VpnStage newStage, String message, String notifyMessage) {
        synchronized (stateLock) {
            // A stale generation publishes nothing and returns false so the caller can stop.
            if (!isCurrentGeneration(gen)) return false;
            VpnPolicy.setStage(newStage, message);

            // Presence changes only on these three stages, and reports connected only for
            // CONNECTED.
            if (newStage == VpnStage.CONNECTED || newStage == VpnStage.ERROR || newStage == VpnStage.READY) {
                PresenceManager.lock.getProfileStore(this).updateState(
                    activeId.get(),
                    newStage == VpnStage.CONNECTED,
                    session != null && session.isProbe
                );
            }
            // A null notifyMessage leaves the notification unchanged.
            if (notifyMessage != null) {
                getSystemService(NotificationManager.class).notify(2105, buildNotification(notifyMessage));
            }
            return true;
        }
    }

    public final Notification buildNotification(String text) {
        Class<MainActivity> activityClass = MainActivity.class;
        // On Android O and later the channel is created only when it is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (ChannelFactory.findChannel(notificationManager) == null) {
                NotificationHelper.ensureChannel();
                notificationManager.createNotificationChannel(ChannelFactory.createChannel());
            }
        }

        // Tapping opens MainActivity; the immutable flag is set on the PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this, 0, new Intent(this, activityClass),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? NotificationHelper.createNotificationBuilder(this)
            : new Notification.Builder(this);

        Notification notification = builder
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Beltevan")
            .setContentText(text)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build();
        return notification;
    }

    public final void stopVpn(Integer stopId) {
        // The config is cleared first so stopCurrentSession treats this as a teardown rather than
        // a restart.
        currentConfig = null;
        startId = null;
        networkSelector.reset();
        resetNetworkState();
        VpnPolicy.setStage(VpnStage.DISCONNECTING, "Отключаем защищенный маршрут");
        stopCurrentSession();
        activeId.set("");
        VpnPolicy.setStage(VpnStage.DISCONNECTED, "Защита выключена");
        stopForeground(STOP_FOREGROUND_REMOVE);
        getSystemService(NotificationManager.class).cancel(2105);
        // With an id the service stops only if that id is the latest start; without one, as from
        // revokeVpn, it stops unconditionally.
        if (stopId == null) stopSelf();
        else stopSelfResult(stopId);
    }

    public final void revokeVpn() {
        PresenceManager presence = PresenceManager.lock.getProfileStore(this);
        HexFormatter offlineState = new HexFormatter(1);
        // The presence update is handed to the presence scheduler rather than run on this thread.
        presence.scheduler.execute(new BackgroundTask(presence, null, offlineState, 4));
        // Skipped once onDestroy has already torn the service down.
        if (!destroyed) stopVpn(null);
        super.onRevoke();
    }
}
