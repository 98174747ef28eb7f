/*
 * Supplier whose tag picks one of three jobs: answer a method call with a control response's
 * status code and body, answer with a passed-through value, or apply requested site-routing
 * settings. The apply path checks the request against the current routing state and saves changed
 * settings under the store's lock. If the VPN is active, it asks the running service to restart
 * its worker on a chosen network. It returns a status map and a reconnecting flag, and any
 * throwable, including the SiteRoutingException codes it raises, reaches the caller of get
 * unchanged.
 */
package app.tunnel;

import android.net.Network;
import android.os.Looper;

import app.vpn.config.VpnConfigParser;
import core.Empty;
import net.beltevan.vpn.BeltevanVpnService;
import app.platform.channel.PlatformBridge;
import app.checks.Checks;
import app.model.KeyValue;
import app.result.ResultUtils;
import app.util.Maps;
import functions.Supplier;
import results.MethodResult;

public final class SiteSettingsTask implements Supplier {
    /**
     * Selects the branch in get. payload and context change type by branch: a MethodResult plus a
     * response or value for tags 0 and 1, and otherwise a result that wraps the settings plus a
     * SiteRoutingController.
     */
    public final int $tag;
    public final Object payload;
    public final Object context;

    public SiteSettingsTask(int tag, Object payload, Object context) {
        this.$tag = tag;
        this.payload = payload;
        this.context = context;
    }

    @Override
    public final Object get() {
        try {
            switch ($tag) {
                case 0: {
                    Awg2ControlResponse response = (Awg2ControlResponse) context;
                    ((MethodResult) payload).success(Maps.mapOf(new KeyValue[]{
                            new KeyValue("statusCode", response.statusCode),
                            new KeyValue("body", response.body)}));
                    return Empty.INSTANCE;
                }
                case 1: {
                    ((MethodResult) payload).success(context);
                    return Empty.INSTANCE;
                }
                default: {
                    Object payload = this.payload;
                    SiteRoutingController controller = (SiteRoutingController) context;

                    // The payload is a result. A failed one is thrown here before any check; a
                    // successful one holds the requested SiteRoutingSettings.
                    ResultUtils.throwOnFailure(payload);
                    SiteRoutingSettings requested = (SiteRoutingSettings) payload;
                    // Forces initialization of the defaults class.
                    int initMarker = SiteRoutingDefaults.INIT_MARKER;
                    // State is read once, and the busy, lockdown and vpnActive decisions below all
                    // use this snapshot.
                    AppRoutingRuntime state = controller.readState();
                    Object stateLock = BeltevanVpnService.stateLock;
                    boolean supported = VpnPolicy.isBackendSupported();

                    // Checks run in order: busy first, then backend support when enabling, then
                    // lockdown. The first one that fails throws its code, and nothing is saved.
                    if (state.busy) {
                        throw new SiteRoutingException(
                                "site_routing_busy",
                                "\u0414\u043e\u0436\u0434\u0438\u0442\u0435\u0441\u044c \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0438\u044f \u043f\u043e\u0434"
                                        + "\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f \u0438\u043b\u0438 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438 \u043f\u0438\u043d\u0433\u0430"
                                        + " \u0438 \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0441\u043d\u043e\u0432\u0430.");
                    }
                    if (requested.enabled && !supported) {
                        throw new SiteRoutingException(
                                "site_routing_unsupported",
                                "\u0418\u0441\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f \u0441\u0430\u0439\u0442\u043e\u0432 \u043d\u0435"
                                        + "\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b \u0432 \u044d\u0442\u043e\u0439 \u0432\u0435\u0440"
                                        + "\u0441\u0438\u0438 VPN.");
                    }
                    // Lockdown blocks only an enabled request that actually excludes something,
                    // either through bypassRussianDomains or a non-empty list. A null
                    // lockdownEnabled counts as off through Boolean.TRUE.equals.
                    if (requested.enabled
                            && (requested.bypassRussianDomains || !requested.excludedDomains.isEmpty())
                            && Boolean.TRUE.equals(state.lockdownEnabled)) {
                        throw new SiteRoutingException(
                                "site_routing_lockdown",
                                "\u0414\u043b\u044f \u0441\u0430\u0439\u0442\u043e\u0432 \u0431\u0435\u0437 VPN"
                                        + " \u043e\u0442\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u00ab\u0411\u043b\u043e\u043a"
                                        + "\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0441\u043e\u0435\u0434\u0438\u043d\u0435"
                                        + "\u043d\u0438\u044f \u0431\u0435\u0437 VPN\u00bb в настройках Android.");
                    }
                    boolean vpnActive = state.vpnActive;
                    // Comparing with the stored settings decides both whether to save and whether
                    // to reconnect. An unchanged request writes nothing and never reconnects.
                    boolean settingsChanged = !controller.store.loadSettings().equals(requested);

                    if (settingsChanged) {
                        PlatformBridge store = controller.store;
                        boolean saved;
                        // Parsing, reading the record and saving happen under the store monitor,
                        // so other code that locks the store cannot run between the read and the
                        // write.
                        synchronized (store) {
                            SiteRoutingSettings parsed = VpnConfigParser.parseDomainRules(Maps.mapOf(new KeyValue[]{
                                    new KeyValue("enabled", requested.enabled),
                                    new KeyValue("bypassRussianDomains", requested.bypassRussianDomains),
                                    new KeyValue("excludedDomains", requested.excludedDomains)}));
                            SiteRoutingRecord record = store.requireSettings();
                            // everEnabled is sticky: once the saved record or the parsed request
                            // has it, it stays true. Mask 4 keeps the record's mappingInitialized
                            // and takes the parsed settings.
                            saved = store.applySite(SiteRoutingRecord.copy(
                                    record, parsed, record.everEnabled || parsed.enabled, 4));
                        }
                        // A false result from applySite raises site_routing_storage before any
                        // reconnect is tried.
                        if (!saved) {
                            throw new SiteRoutingException(
                                    "site_routing_storage",
                                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c \u0438\u043b\u0438 \u0441\u043e\u0445\u0440"
                                            + "\u0430\u043d\u0438\u0442\u044c \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0441\u0430\u0439\u0442\u043e\u0432"
                                            + ". \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439"
                                            + "\u0442\u0435 \u0435\u0449\u0451 \u0440\u0430\u0437.");
                        }
                    }

                    boolean reconnecting = false;

                    if (settingsChanged && vpnActive) {
                        // Reconnecting calls into the service directly and is allowed only on the
                        // main thread; on any other thread it throws IllegalStateException.
                        if (!Checks.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                            throw new IllegalStateException("Check failed.");
                        }
                        BeltevanVpnService service = BeltevanVpnService.instance.get();
                        if (service != null) {
                            ConnectionRequest current = service.currentConfig;
                            // No reconnect happens when there is no current config, the service is
                            // destroyed, the config is a probe, or the VPN status reports
                            // inactive.
                            if (current == null || service.destroyed || current.isProbe
                                    || !VpnPolicy.getVpnStatus().vpnActive) {
                                reconnecting = false;
                            } else {
                                // The selector picks among the service's collected networks. With
                                // none it waits for a network; otherwise it starts a new worker
                                // with the current config. Both cases count as reconnecting.
                                Network network = (Network) service.networkSelector.select(service.collectNetworks());

                                if (network == null) {
                                    service.waitForNetwork();
                                } else {
                                    service.startVpnWorker(
                                            current,
                                            network,
                                            "\u041f\u0440\u0438\u043c\u0435\u043d\u044f\u0435\u043c \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0441\u0430\u0439\u0442\u043e\u0432");
                                }
                                reconnecting = true;
                            }
                        } else {
                            reconnecting = false;
                        }
                    } else {
                        reconnecting = false;
                    }

                    // The status map is built after any save and reconnect request have been made.
                    return Maps.mapOf(new KeyValue[]{
                            new KeyValue("settings", controller.buildStatusMap()),
                            new KeyValue("reconnecting", reconnecting)});
                }
            }
        } catch (Throwable error) {
            // sneakyThrow always throws; the throw here only satisfies Java's rule that the branch
            // must end.
            throw sneakyThrow(error);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
