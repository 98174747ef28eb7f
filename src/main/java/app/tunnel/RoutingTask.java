/*
 * Runs one of four callbacks chosen by kind, and each returns Empty. Kind 0 finishes a request to
 * save per-app routing settings. It clears the controller's busy flag, refuses while a connection
 * is busy or while lockdown would block excluded apps, stores changed settings, reapplies them to
 * an active VPN, and answers the MethodResult with the new settings map or a coded error. Kinds 1
 * and 2 react to network callbacks in the VPN service: they mark the session's network stale or
 * schedule a health check when its capabilities or its signature change. Other kinds reset the
 * site routing controller's closed flag and respond through a SiteSettingsTask.
 */
package app.tunnel;

import android.net.Network;
import android.net.NetworkCapabilities;

import net.beltevan.vpn.BeltevanVpnService;
import app.checks.Checks;
import app.model.KeyValue;
import app.result.ResultUtils;
import app.util.Maps;
import core.Empty;
import functions.Supplier;
import results.MethodResult;
import textspan.RequestRegistry;

public final class RoutingTask implements Supplier {
    public final int kind;
    public final Object owner;
    public final Object subject;
    public final Object payload;

    /**
     * Kind is set freely here. Owner, subject and payload must match the types that kind's branch
     * in get casts them to.
     */
    public RoutingTask(Object owner, Object subject, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.subject = subject;
        this.payload = payload;
    }

    /**
     * Fixes kind 3, which get handles in its default branch.
     */
    public RoutingTask(SiteRoutingController owner, MethodResult payload, Object subject) {
        this.kind = 3;
        this.owner = owner;
        this.payload = payload;
        this.subject = subject;
    }

    @Override
    public final Object get() {
        boolean reconnecting;
        switch (this.kind) {
            case 0:
                VpnController vpnController = (VpnController) this.owner;
                MethodResult methodResult = (MethodResult) this.payload;
                // Busy is cleared before any check, so it is reset whether the request succeeds or
                // fails.
                vpnController.busy = false;
                RequestRegistry settingsStore = vpnController.settingsStore;
                try {
                    // If subject carries a failure, throwOnFailure raises it. Unless that failure
                    // is a TunnelException, the generic catch reports routing_unavailable.
                    ResultUtils.throwOnFailure(this.subject);
                    AppRoutingSettings appRoutingSettings = (AppRoutingSettings) this.subject;
                    AppRoutingRuntime status = vpnController.getStatus();
                    boolean vpnActive = status.vpnActive;
                    if (status.busy) {
                        throw new TunnelException("routing_busy", "Дождитесь завершения подключения или проверки пинга и попробуйте снова.");
                    }
                    // Lockdown refuses the change only when all four hold: the VPN is active,
                    // lockdown is known to be on, routing is enabled, and at least one package is
                    // excluded. For example, lockdown on with an empty exclusion list is allowed.
                    if (!vpnActive || !Checks.areEqual(status.lockdownEnabled, Boolean.TRUE) || !appRoutingSettings.enabled || appRoutingSettings.excludedPackages.isEmpty()) {
                        boolean changed = !settingsStore.getAppRoutingSettings().equals(appRoutingSettings);
                        // Settings are only written when they differ from the stored ones.
                        if (!changed || settingsStore.B(appRoutingSettings)) {
                            // Settings are reapplied only for a real change while the VPN is
                            // active. The returned flag is reported to the caller as reconnecting.
                            if (changed && vpnActive) {
                                Object companion = BeltevanVpnService.stateLock;
                                reconnecting = VpnPolicy.reapplySettings();
                            } else {
                                reconnecting = false;
                            }
                            KeyValue[] pairs = new KeyValue[2];
                            pairs[0] = new KeyValue("settings", vpnController.getSettingsMap());
                            pairs[1] = new KeyValue("reconnecting", Boolean.valueOf(reconnecting));
                            methodResult.success(Maps.mapOf(pairs));
                        } else {
                            throw new TunnelException("routing_storage", "Не удалось сохранить настройки. Попробуйте ещё раз.");
                        }
                    } else {
                        throw new TunnelException("routing_lockdown", "Для приложений без VPN отключите «Блокировать соединения без VPN» в настройках Android.");
                    }
                    break;
                } catch (TunnelException e) {
                    methodResult.error(e.code, e.message, null);
                    break;
                } catch (Exception error) {
                    methodResult.error("routing_unavailable", "Не удалось применить настройки приложений. Попробуйте ещё раз.", null);
                    break;
                }
            case 1:
                BeltevanVpnService beltevanVpnService = (BeltevanVpnService) this.owner;
                Network network = (Network) this.subject;
                NetworkCapabilities networkCapabilities = (NetworkCapabilities) this.payload;
                // Networks in the selector's excluded set are ignored entirely.
                if (!beltevanVpnService.networkSelector.excluded.contains(network)) {
                    // Put returns the previous capabilities, or null the first time this network
                    // is seen. The blocked mark is cleared on every update that is not excluded.
                    NetworkCapabilities previousCapabilities = beltevanVpnService.capabilityCache.put(network, networkCapabilities);
                    beltevanVpnService.blockedNetworks.remove(network);
                    ConnectionRequest requestSnapshot = beltevanVpnService.currentConfig;
                    if (requestSnapshot != null) {
                        ConnectionAttempt connectionAttempt = beltevanVpnService.session;
                        // Only the current session's network counts, and only while a config is
                        // set and isAllowed accepts it.
                        if (Checks.areEqual(connectionAttempt != null ? connectionAttempt.network : null, network) && beltevanVpnService.isAllowed(requestSnapshot)) {
                            HealthTracker healthTracker = beltevanVpnService.connectionGuard;
                            String connectionKey = BeltevanVpnService.connectionKey(requestSnapshot);
                            boolean probe = requestSnapshot.isProbe;
                            boolean inError = BeltevanVpnService.state.get().stage == VpnStage.ERROR;
                            // Capability 16 is NET_CAPABILITY_VALIDATED, 12 is NET_CAPABILITY_INTERNET.
                            Boolean wasValidated = previousCapabilities != null ? Boolean.valueOf(previousCapabilities.hasCapability(16)) : null;
                            boolean validated = networkCapabilities.hasCapability(16);
                            Boolean hadInternet = previousCapabilities != null ? Boolean.valueOf(previousCapabilities.hasCapability(12)) : null;
                            boolean hasInternet = networkCapabilities.hasCapability(12);
                            healthTracker.getClass();
                            Checks.checkNotNullParameter(connectionKey, "key");
                            // The network is marked stale when a retry is allowed, the stage is
                            // ERROR, and the network now has internet, and also either it just
                            // became validated or it earlier lacked internet. For example, a
                            // previous {internet, not validated} followed by {internet, validated}
                            // qualifies.
                            if (healthTracker.canRetry(connectionKey, probe) && inError && hasInternet && ((validated && !Checks.areEqual(wasValidated, Boolean.TRUE)) || Checks.areEqual(hadInternet, Boolean.FALSE))) {
                                beltevanVpnService.staleNetworks.add(network);
                            }
                        }
                    }
                    ConnectionAttempt connectionAttempt2 = beltevanVpnService.session;
                    // Apart from the stale check, any flip of validated or internet on the
                    // session's network schedules a health check after 1000 ms. A first sighting,
                    // with no previous capabilities, does not.
                    if (Checks.areEqual(connectionAttempt2 != null ? connectionAttempt2.network : null, network) && previousCapabilities != null && (previousCapabilities.hasCapability(16) != networkCapabilities.hasCapability(16) || previousCapabilities.hasCapability(12) != networkCapabilities.hasCapability(12))) {
                        BeltevanVpnService.scheduleHealthCheck(beltevanVpnService, 1000L, false, 4);
                    }
                }
                break;
            case 2:
                BeltevanVpnService beltevanVpnService2 = (BeltevanVpnService) this.owner;
                Network network2 = (Network) this.subject;
                String signature = (String) this.payload;
                RouteSelector routeSelector = beltevanVpnService2.networkSelector;
                routeSelector.getClass();
                Checks.checkNotNullParameter(signature, "signature");
                if (!routeSelector.excluded.contains(network2)) {
                    // The selector remembers the last signature per network. A first signature, or
                    // the same one again, changes nothing.
                    String previousSignature = (String) routeSelector.attempts.put(network2, signature);
                    if (previousSignature != null && !previousSignature.equals(signature)) {
                        ConnectionAttempt connectionAttempt3 = beltevanVpnService2.session;
                        // A changed signature marks the network stale only when it is the
                        // session's network and the current config is allowed.
                        if (Checks.areEqual(connectionAttempt3 != null ? connectionAttempt3.network : null, network2)) {
                            ConnectionRequest connectionRequest = beltevanVpnService2.currentConfig;
                            if (connectionRequest != null && beltevanVpnService2.isAllowed(connectionRequest)) {
                                beltevanVpnService2.staleNetworks.add(network2);
                            }
                        }
                    }
                }
                break;
            default:
                SiteRoutingController siteRoutingController = (SiteRoutingController) this.owner;
                MethodResult siteResult = (MethodResult) this.payload;
                // Closed is reset before responding. The reply is then produced by a kind-2
                // SiteSettingsTask that carries subject and this controller.
                siteRoutingController.closed = false;
                SiteRoutingController.respond(siteResult, new SiteSettingsTask(2, this.subject, siteRoutingController));
                break;
        }
        return Empty.INSTANCE;
    }
}
