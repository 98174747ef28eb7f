/*
 * Dispatches incoming method-channel calls to one of four controllers, chosen by kind, by casting
 * target to the matching type: kind 2 a ConnectionProbe, 3 a VpnConnectionManager, 4 a
 * VpnController, and any other kind a SiteRoutingController. Long-running work goes to the
 * controller's executor as a BackgroundTask with a numeric tag. Each path either answers the
 * MethodResult with success, a coded error or notImplemented, or hands it on to the work it
 * starts. Saves set a busy flag before submitting and clear it if the executor rejects the task.
 * reply serves key events instead: target is another dispatcher whose own target is a
 * RalriLorResponder, and that responder receives the JSON handled flag.
 */
package ralrilor;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

import net.beltevan.vpn.BeltevanVpnService;

import org.json.JSONException;
import org.json.JSONObject;

import app.tunnel.AppRoutingSettings;
import app.tunnel.Awg2ControlRequest;
import app.tunnel.BackgroundTask;
import app.tunnel.ConnectionProbe;
import app.tunnel.EndpointPingRequest;
import app.tunnel.LatencyProbe;
import app.tunnel.MultiTask;
import app.tunnel.PhysicalNetworkSelection;
import app.tunnel.VpnPolicy;
import app.tunnel.SiteRoutingController;
import app.tunnel.SiteRoutingException;
import app.tunnel.TunnelException;
import app.tunnel.VpnConnectionManager;
import app.tunnel.VpnController;
import app.vpn.config.VpnConfigParser;
import textspan.MethodCall;
import results.MethodResult;
import messaging.MethodCallHandler;
import messaging.ReplyCallback;
import app.model.KeyValue;
import app.util.Maps;

public final class MethodCallDispatcher implements ReplyCallback, MethodCallHandler {
    /**
     * onMethodCall casts this according to kind. reply requires it to be a MethodCallDispatcher.
     */
    public final Object target;
    public final int kind;

    public MethodCallDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodResult result) {
        // Cases are not in numeric order. default covers every kind other than 2, 3 and 4.
        switch (this.kind)
        {
        default:
            SiteRoutingController controller = (SiteRoutingController) this.target;
            String method = call.method;
            if (method != null) {
                switch (method) {
                    case "getSettings":
                        // A SiteRoutingException keeps its own code and message. Any other
                        // exception becomes the generic site_routing_unavailable error.
                        try {
                            result.success(controller.buildStatusMap());
                        } catch (SiteRoutingException error) {
                            result.error(error.code, error.message, null);
                        } catch (Exception ignored) {
                            result.error(
                                    "site_routing_unavailable",
                                    "Не удалось применить настройки сайтов. Попробуйте ещё раз.",
                                    null);
                        }
                        return;
                    case "normalizeDomain":
                        // Answered through SiteRoutingController.respond with a MultiTask tagged 2
                        // that wraps the whole call.
                        SiteRoutingController.respond(result, new MultiTask(2, call));
                        return;
                    case "saveSettings":
                        Object arguments = call.arguments;

                        // closed is set at the start of each accepted save. A save that arrives
                        // before it is cleared, or while the read state reports busy, is refused
                        // with site_routing_busy.
                        if (controller.closed || controller.readState().busy) {
                            result.error(
                                    "site_routing_busy",
                                    new SiteRoutingException(
                                            "site_routing_busy",
                                            "Дождитесь завершения подключения или проверки пинга и попробуйте снова.").message,
                                    null);
                            return;
                        }

                        // Set before execute so the flag is already up when the task runs. Reset
                        // on rejection so a refused submission does not leave later saves blocked.
                        controller.closed = true;
                        try {
                            controller.executor.execute(new BackgroundTask(controller, arguments, result, 5));
                        } catch (RejectedExecutionException ignored) {
                            controller.closed = false;
                            result.error(
                                    "site_routing_busy",
                                    new SiteRoutingException(
                                            "site_routing_busy",
                                            "Дождитесь завершения подключения или проверки пинга и попробуйте снова.").message,
                                    null);
                        }
                        return;
                }
            }
            // Reached for a null method name or for any name not matched above.
            result.notImplemented();
            return;


        case 4:
            VpnController controller1 = (VpnController) this.target;
            ThreadPoolExecutor executor = controller1.executor;
            String action = call.method;

            if (action != null) {
                switch (action) {
                    case "listApplications":
                        // The listing runs on the executor as a task tagged 2. A rejected
                        // submission reports routing_busy.
                        MultiTask listTask = new MultiTask(0, controller1);
                        try {
                            executor.execute(new BackgroundTask(listTask, controller1, result, 2));
                        } catch (RejectedExecutionException ignored) {
                            result.error(
                                    "routing_busy",
                                    "Дождитесь загрузки списка приложений и попробуйте снова.",
                                    null);
                        }
                        return;
                    case "getSettings":
                        result.success(controller1.getSettingsMap());
                        return;
                    case "saveSettings":
                        AppRoutingSettings settings;
                        Object args = call.arguments;

                        // Parsing comes before the busy check, so a TunnelException from parsing
                        // is reported first. The busy case reuses the same catch with the code
                        // routing_busy.
                        try {
                            Object pattern = AppRoutingSettings.packageNamePattern;
                            settings = VpnConfigParser.parseRoutingConfig(args);

                            if (controller1.busy || controller1.getStatus().busy) {
                                throw new TunnelException(
                                        "routing_busy",
                                        "Дождитесь завершения подключения или проверки пинга и попробуйте снова.");
                            }
                        } catch (TunnelException exception) {
                            result.error(exception.code, exception.message, null);
                            return;
                        }

                        // Set only after parsing and the busy check succeed, and cleared again if
                        // the executor rejects the tag-3 task.
                        controller1.busy = true;
                        try {
                            executor.execute(new BackgroundTask(controller1, settings, result, 3));
                            return;
                        } catch (RejectedExecutionException ignored) {
                            controller1.busy = false;
                            result.error(
                                    "routing_busy",
                                    "Дождитесь загрузки списка приложений и попробуйте снова.",
                                    null);
                            return;
                        }
                }
            }
            result.notImplemented();
            return;


        case 3:
            VpnConnectionManager manager;
            String type;
            LatencyProbe currentProbe;
            boolean isMatch;
            Map map;
            Object value;
            String probeId;
            AtomicReference probeRef;
            Object args2;
            Context context;
            PhysicalNetworkSelection network;
            EndpointPingRequest request;
            LatencyProbe newProbe;

            // currentAttempt holds at most one LatencyProbe and is shared by probeLocations and
            // cancel.
            manager = (VpnConnectionManager) this.target;
            probeRef = manager.currentAttempt;
            args2 = call.arguments;
            type = call.method;

            // A new probe replaces the current one. getAndSet(null) removes the old probe and
            // finishes it as cancelled before the new one is stored and started.
            if (Objects.equals(type, "probeLocations")) {
                try {
                    // A closed manager throws IllegalStateException. That falls to the generic
                    // catch and reports ping_unavailable.
                    if (manager.closed.get()) {
                        throw new IllegalStateException("Check failed.");
                    }

                    request = VpnConfigParser.parseRequest(args2);
                    newProbe = (LatencyProbe) probeRef.getAndSet(null);

                    if (newProbe != null) {
                        newProbe.finish("cancelled", false);
                    }

                    context = manager.appContext;
                    Object lock = BeltevanVpnService.stateLock;
                    network = VpnConfigParser.resolveNetworkSnapshot(context, VpnPolicy.activeNetwork());
                    LatencyProbe latencyProbe = new LatencyProbe(manager, request, network, result);
                    probeRef.set(latencyProbe);
                    latencyProbe.start();
                } catch (IllegalArgumentException ignored) {
                    result.error(
                            "invalid_ping_request",
                            "Не удалось подготовить проверку задержки.",
                            null);
                } catch (Exception e) {
                    result.error(
                            "ping_unavailable",
                            "Проверка задержки сейчас недоступна.",
                            null);
                }
            } else if (Objects.equals(type, "cancel")) {
                // Cancels only when requestId is a String equal to the current probe's request id.
                // Example: if the current id is "a", requestId "a" finishes the probe and answers
                // cancelled true. requestId "b", a missing key or no current probe all answer
                // cancelled false.
                map = args2 instanceof Map ? (Map) args2 : null;
                value = map != null ? map.get("requestId") : null;
                probeId = value instanceof String ? (String) value : null;
                currentProbe = (LatencyProbe) probeRef.get();
                isMatch = probeId != null && Objects.equals(currentProbe != null ? currentProbe.request.requestId : null, probeId);
                if (isMatch && currentProbe != null) {
                    currentProbe.finish("cancelled", false);
                }
                result.success(Maps.mapOf(
                        new KeyValue("cancelled", isMatch)));
            } else {
                result.notImplemented();
            }
            return;


        case 2:
            ConnectionProbe probe = (ConnectionProbe) this.target;

            // Only request is supported. A parse failure of any kind reports invalid_awg2_request
            // before anything is submitted.
            if (Objects.equals(call.method, "request")) {
                Awg2ControlRequest request2;

                try {
                    request2 = VpnConfigParser.parseHttpRequest(call.arguments);
                } catch (Exception ignored) {
                    result.error(
                            "invalid_awg2_request",
                            "Недопустимый служебный запрос",
                            null);
                    return;
                }
                try {
                    // The parsed request runs on the probe's executor with tag 0. A rejected
                    // submission reports network_unavailable.
                    probe.executor.execute(new BackgroundTask(probe, request2, result, 0));
                } catch (RejectedExecutionException ignored) {
                    result.error(
                            "network_unavailable",
                            "Служебная сеть временно недоступна",
                            null);
                }
            } else {
                result.notImplemented();
            }
            return;
        }
    }

    @Override
    public void reply(Object object) {
        // Stays false when the reply is null or getBoolean throws because handled is missing or
        // not a boolean. The JSON error is logged and the responder is still notified.
        boolean isHandled = false;
        MethodCallDispatcher dispatcher = (MethodCallDispatcher) this.target;
        if (object != null) {
            try {
                isHandled = ((JSONObject) object).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((RalriLorResponder) dispatcher.target).onKeyEventHandled(isHandled);
    }
}
