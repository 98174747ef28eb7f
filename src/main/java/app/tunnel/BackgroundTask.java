/*
 * Runs one of several background jobs, chosen by the kind number, and casts target, input and
 * callback to different types for each kind. Kind 0 sends a control request over a connection
 * bound to a selected network, kind 1 starts an update install, kind 2 reads a task value, kind 3
 * filters routable app packages, kind 4 stores presence data, and any other kind parses site
 * routing rules. Kinds 0, 2, 3 and the default branch post their reply to the UI thread through
 * DispatchTask, while kinds 1 and 4 answer their callback directly on the running thread.
 */
package app.tunnel;

import android.app.Activity;
import android.content.Context;
import android.net.Network;

import app.platform.channel.PlatformBridge;
import app.vpn.config.VpnConfigParser;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.HttpsURLConnection;
import app.checks.Checks;
import app.result.ResultUtils;
import function.Consumer;
import results.MethodResult;
import textspan.MethodCall;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch in run(): values 0 to 4 have their own case, and every other value falls
     * through to the site routing rule parse.
     */
    public final int kind;
    /**
     * The meaning of target, input and callback depends on kind; for kind 0 they are the
     * ConnectionProbe, the control request and the MethodResult.
     */
    public final Object target;
    public final Object input;
    public final Object callback;

    public BackgroundTask(Object target, Object input, Object callback, int kind) {
        this.kind = kind;
        this.target = target;
        this.input = input;
        this.callback = callback;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object target = this.target;
        Object input = this.input;
        Object callback = this.callback;
        switch (kind) {
            case 0: {
                Activity activity = ((ConnectionProbe) target).activity;
                Awg2ControlRequest request = (Awg2ControlRequest) input;
                MethodResult result = (MethodResult) callback;
                // Read before the try so that the finally block can still deregister the
                // connection after a failure.
                ConcurrentHashMap.KeySetView activeConnections = ((ConnectionProbe) target).activeConnections;
                // The connector gets this holder, and the finally block reads an
                // HttpsURLConnection from it, so whatever connection it holds at the end is
                // disconnected there.
                kotlin.jvm.internal.Ref.ObjectRef connectionRef = new kotlin.jvm.internal.Ref.ObjectRef();
                try {
                    try {
                        // A closed probe takes no new work; the IllegalStateException is caught by
                        // the general handler below and reported with ErrorReporter kind 1.
                        if (((ConnectionProbe) target).closed.get()) {
                            throw new IllegalStateException("Check failed.");
                        }
                        Context context = activity.getApplicationContext();
                        Checks.checkNotNullExpressionValue(context, "getApplicationContext(...)");
                        Network boundNetwork = VpnConfigParser.selectBestNetwork(context);
                        Object clientState = MethodCall.Companion;
                        NetworkConnectOrUiRun connector = new NetworkConnectOrUiRun(boundNetwork, connectionRef, (ConnectionProbe) target, 0);
                        ScheduledExecutorService scheduledExecutorService = ((ConnectionProbe) target).scheduler;
                        Checks.checkNotNullExpressionValue(scheduledExecutorService, "deadlines");
                        MethodCall call = new MethodCall(connector, scheduledExecutorService);
                        // execute returns the response on this background thread; on success it is
                        // wrapped in SiteSettingsTask kind 0 and posted through DispatchTask kind
                        // 0.
                        Awg2ControlResponse response = call.execute(request);
                        SiteSettingsTask successTask = new SiteSettingsTask(0, result, response);
                        activity.runOnUiThread(new DispatchTask(0, (ConnectionProbe) target, successTask));
                    } catch (PresenceException presenceException) {
                        ErrorReporter errorReporter = new ErrorReporter(result, 0);
                        activity.runOnUiThread(new DispatchTask(0, (ConnectionProbe) target, errorReporter));
                    } catch (Exception exception) {
                        ErrorReporter errorReporter = new ErrorReporter(result, 1);
                        activity.runOnUiThread(new DispatchTask(0, (ConnectionProbe) target, errorReporter));
                    }
                } finally {
                    // Runs after success and after every failure, so a connection left in the
                    // holder is disconnected and also removed from the probe's set of active
                    // connections.
                    HttpsURLConnection connection = (HttpsURLConnection) connectionRef.element;
                    if (connection != null) {
                        connection.disconnect();
                        activeConnections.remove(connection);
                    }
                }
                return;
            }
            case 1: {
                HostHelper bridge = (HostHelper) target;
                File apkFile = (File) input;
                MethodResult result = (MethodResult) callback;
                try {
                    // An ErrorWithCode becomes an error reply with its own code and message; any
                    // other exception gets the fixed code update_install_unavailable and a fixed
                    // message.
                    bridge.installUpdate(apkFile, result);
                } catch (ErrorWithCode errorWithCode) {
                    result.error(errorWithCode.code, errorWithCode.message, null);
                } catch (Exception exception) {
                    result.error("update_install_unavailable",
                            "Android \u043d\u0435 \u043e\u0442\u043a\u0440\u044b\u043b \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0449\u0438\u043a \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f",
                            null);
                }
                return;
            }
            case 2: {
                // In this kind the VpnController arrives in input and the MultiTask in target, the
                // reverse of the layout kind 3 uses.
                Activity activity = ((VpnController) input).activity;
                MethodResult result = (MethodResult) callback;
                try {
                    // Any exception from get() is reported through ErrorReporter kind 2; a value
                    // is wrapped in SiteSettingsTask kind 1, and both replies use DispatchTask
                    // kind 3.
                    Object value = ((MultiTask) target).get();
                    SiteSettingsTask successTask = new SiteSettingsTask(1, result, value);
                    activity.runOnUiThread(new DispatchTask(3, (VpnController) input, successTask));
                } catch (Exception exception) {
                    ErrorReporter errorReporter = new ErrorReporter(result, 2);
                    activity.runOnUiThread(new DispatchTask(3, (VpnController) input, errorReporter));
                }
                return;
            }
            case 3: {
                VpnController controller = (VpnController) target;
                AppRoutingSettings settings = (AppRoutingSettings) input;
                MethodResult result = (MethodResult) callback;
                Object outcome;
                try {
                    // Any Throwable is caught, and its failure value is forwarded in place of
                    // a result. RoutingTask then runs on the UI thread either way.
                    outcome = controller.packages.filterRoutablePackages(settings);
                } catch (Throwable error) {
                    outcome = ResultUtils.failure(error);
                }
                Object forwarded = outcome;
                // RoutingTask kind 0 receives the controller, the forwarded result or failure
                // value, and the MethodResult.
                RoutingTask joinTask = new RoutingTask((VpnController) target, forwarded, result, 0);
                ((VpnController) target).activity.runOnUiThread(new DispatchTask(3, (VpnController) target, joinTask));
                return;
            }
            case 4: {
                Object holder = ((PresenceManager) target).holder;
                PlatformBridge presence = (PlatformBridge) input;
                Consumer result = (Consumer) callback;
                try {
                    // If the stored and new presence match on secondary, primary and storage map,
                    // nothing is saved and the consumer simply gets true; a null on either side
                    // always counts as a change.
                    PlatformBridge existing = ((PresenceState) holder).store;
                    if (existing != null && presence != null
                            && Checks.areEqual((String) existing.secondary, (String) presence.secondary)
                            && Checks.areEqual((String) existing.primary, (String) presence.primary)
                            && ((LinkedHashMap) existing.storage).equals((LinkedHashMap) presence.storage)) {
                        result.accept(Boolean.TRUE);
                        return;
                    }
                    ((PresenceManager) target).store.save(presence);
                    ((PresenceState) holder).store = presence;
                    ((PresenceManager) target).retryPending = presence != null;
                    // Success is reported right after the save and the state update, before the
                    // follow-up posting and refresh below.
                    result.accept(Boolean.TRUE);
                    // The previous presence is posted with ProfileIdTask kind 0 only if one
                    // existed and the new one is null or has a different primary or secondary; a
                    // change in storage alone does not post it.
                    if (existing != null && (presence == null
                            || !Checks.areEqual((String) existing.primary, (String) presence.primary)
                            || !Checks.areEqual((String) existing.secondary, (String) presence.secondary))) {
                        ProfileIdTask handler = new ProfileIdTask(0);
                        ((PresenceManager) target).postPresence(existing, handler);
                    }
                    ((PresenceManager) target).refreshPresence();
                } catch (Exception exception) {
                    // An exception from the comparison, the save, the posting or the refresh sends
                    // false.
                    result.accept(Boolean.FALSE);
                }
                return;
            }
            default: {
                // Every kind other than 0 to 4 lands here, with input handed unchanged to
                // parseDomainRules as the raw rules.
                SiteRoutingController controller = (SiteRoutingController) target;
                Object rawRules = input;
                MethodResult result = (MethodResult) callback;
                Object outcome;
                try {
                    // Same pattern as kind 3: a Throwable becomes a failure value, and the reply
                    // runs on the UI thread.
                    outcome = VpnConfigParser.parseDomainRules(rawRules);
                } catch (Throwable error) {
                    outcome = ResultUtils.failure(error);
                }
                Object forwarded = outcome;
                // This RoutingTask constructor takes the MethodResult before the outcome, unlike
                // the one in kind 3, and is posted through DispatchTask kind 5.
                RoutingTask joinTask = new RoutingTask((SiteRoutingController) target, result, forwarded);
                ((SiteRoutingController) target).activity.runOnUiThread(new DispatchTask(5, (SiteRoutingController) target, joinTask));
                return;
            }
        }
    }
}
