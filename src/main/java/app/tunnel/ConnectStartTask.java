/*
 * Runs one VPN start attempt on a worker thread: after a short delay it bootstraps a runtime
 * configuration, starts the tunnel and, when the routes are full tunnel, waits for a handshake and
 * an internet latency probe before reporting CONNECTED. Every stage is tied to a generation token,
 * and the service's isCurrentGeneration and updateState decide whether the attempt may go on; a
 * superseded attempt stops its tunnel instead of reporting. Progress and failure reasons go to the
 * shared sessionLog under the request ticket. Failures are classified as retryable or not on the
 * ConnectionAttempt, reported as an ERROR state, and handed to a NetworkHealthRunnable.
 */
package app.tunnel;

import android.net.Network;
import android.util.Log;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.beltevan.vpn.BeltevanVpnService;

public final class ConnectStartTask implements Runnable {
    /**
     * Attempt object whose retryableFailure flag is set from the failure's cause chain, and which
     * is passed on to the posted health runnables.
     */
    public final ConnectionAttempt controller;
    public final RequestTicket network;
    public final ConnectionRequest service;
    public final Network session;
    public final TunnelController tunnel;
    public final BeltevanVpnService vpnService;
    /**
     * Generation this attempt belongs to. Each stage compares it with the service's current
     * generation, so a newer start makes this one stop without overwriting state.
     */
    public final int token;

    public ConnectStartTask(
            BeltevanVpnService vpnService,
            int token,
            RequestTicket network,
            ConnectionRequest service,
            Network session,
            TunnelController tunnel,
            ConnectionAttempt controller
    ) {
        this.vpnService = vpnService;
        this.token = token;
        this.network = network;
        this.service = service;
        this.session = session;
        this.tunnel = tunnel;
        this.controller = controller;
    }

    @Override
    public final void run() {
        BeltevanVpnService vpnService = this.vpnService;
        int token = this.token;
        RequestTicket ticket = this.network;
        ConnectionRequest request = this.service;
        Network activeNetwork = this.session;
        TunnelController tunnelController = this.tunnel;
        ConnectionAttempt connectController = this.controller;
        Object stateLock = BeltevanVpnService.stateLock;

        try {
            // Waits 250 ms before touching the service. An interrupt during this wait lands in the
            // InterruptedException handler, which ends the task without reporting an error.
            Thread.sleep(250L);
            // updateState returns false when the change is not accepted for this token. The nested
            // ifs then stop at the first refusal without reporting anything, and only the finally
            // block acts, and only if the generation moved on.
            if (vpnService.isCurrentGeneration(token)
                    && vpnService.updateState(
                    token,
                    VpnStage.BOOTSTRAP,
                    "\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u043c \u0434\u043e\u0441\u0442\u0443\u043f \u0434\u043b\u044f \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430",
                    null)) {
                vpnService.sessionLog.advanceStage(ticket, Stage.RUNTIME);
                // Bootstrap runs synchronously on this thread for the given network. Any exception
                // it throws goes to the Throwable handler and is classified there.
                BootstrapResult bootstrap = vpnService.bootstrapper.bootstrap(request, activeNetwork);
                if (vpnService.isCurrentGeneration(token)
                        && vpnService.updateState(
                        token,
                        VpnStage.ROUTING,
                        "\u041d\u0430\u0441\u0442\u0440\u0430\u0438\u0432\u0430\u0435\u043c \u0437\u0430\u0449\u0438\u0449\u0435\u043d\u043d\u044b\u0439 \u043c\u0430\u0440\u0448\u0440\u0443\u0442",
                        null)) {
                    TunnelConfig config = bootstrap.runtimeConfig;
                    // Set when any route has prefix 0, which covers every address; only then is
                    // the start verified by the handshake and internet probes. Example: prefixes 8
                    // and 16 leave it false, while a list that contains a prefix 0 sets it at that
                    // route and ends the scan.
                    boolean fullTunnel = false;

                    List<IpRoute> routes = config.routes;
                    if (!routes.isEmpty()) {
                        for (IpRoute route : routes) {
                            if (route.prefix == 0) {
                                fullTunnel = true;
                                break;
                            }
                        }
                    }

                    TunnelParameters parameters =
                            new TunnelParameters(
                                    bootstrap.sessionId,
                                    bootstrap.network,
                                    bootstrap.locationName,
                                    bootstrap.runtimeConfig,
                                    fullTunnel);

                    // The log is moved to CHANNEL before the tunnel starts, so a failure thrown by
                    // start happens while the ticket is in that stage.
                    vpnService.sessionLog.applySettings(ticket, bootstrap.runtimeConfig.settings);
                    vpnService.sessionLog.advanceStage(ticket, Stage.CHANNEL);
                    // The fd provider is built with this task's token and service.
                    tunnelController.start(parameters, new ServiceFdProvider(token, vpnService));

                    // Re-checked after start because the generation may have changed while the
                    // tunnel was starting. A stale tunnel is stopped with false and nothing is
                    // reported.
                    if (!vpnService.isCurrentGeneration(token)) {
                        tunnelController.stop(false);
                    } else if (!fullTunnel) {
                        vpnService.sessionLog.finish(ticket);
                        vpnService.updateState(
                                token,
                                VpnStage.READY,
                                "\u041a\u0430\u043d\u0430\u043b \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043b\u0435\u043d",
                                "\u041a\u0430\u043d\u0430\u043b \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043b\u0435\u043d");
                    } else if (vpnService.updateState(
                            token,
                            VpnStage.ROUTING,
                            "\u041e\u0436\u0438\u0434\u0430\u0435\u043c \u043e\u0442\u0432\u0435\u0442 \u0441\u0435\u0440\u0432\u0435"
                                    + "\u0440\u0430",
                            null)) {
                        vpnService.sessionLog.advanceStage(ticket, Stage.HANDSHAKE);
                        // Clears handshakeObserved before waiting. The record lookup and write
                        // happen under the sessionLog monitor, and a missing (null) record is
                        // skipped.
                        synchronized (vpnService.sessionLog) {
                            ConnectionRecord connectAttempt = vpnService.sessionLog.findSession(ticket);
                            if (connectAttempt != null) {
                                connectAttempt.handshakeObserved = false;
                            }
                        }

                        // Blocks until the tunnel reports a handshake latency. Null records
                        // HANDSHAKE_TIMEOUT first, then throws so the shared failure path below
                        // stops the tunnel and reports ERROR.
                        Integer handshakeLatency = tunnelController.awaitLatency();
                        if (handshakeLatency == null) {
                            vpnService.sessionLog.fail(ticket, FailureReason.HANDSHAKE_TIMEOUT);
                            throw new IOException("Сервер не ответил: защищенное рукопожатие не установлено");
                        }

                        synchronized (vpnService.sessionLog) {
                            ConnectionRecord connectAttempt = vpnService.sessionLog.findSession(ticket);
                            if (connectAttempt != null) {
                                connectAttempt.handshakeObserved = true;
                            }
                        }

                        // The generation is checked again after each blocking wait, since a newer
                        // start may have begun meanwhile; the stale tunnel is stopped and nothing
                        // is reported.
                        if (!vpnService.isCurrentGeneration(token)) {
                            tunnelController.stop(false);
                            return;
                        }
                        if (vpnService.updateState(
                                token,
                                VpnStage.ROUTING,
                                "\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u043c \u0438\u043d\u0442\u0435\u0440"
                                        + "\u043d\u0435\u0442 \u0447\u0435\u0440\u0435\u0437 \u0442\u0443\u043d\u043d\u0435\u043b\u044c",
                                null)) {
                            vpnService.sessionLog.advanceStage(ticket, Stage.INTERNET);
                            // Latency probe through the tunnel. Null records DATA_PATH_FAILED and
                            // throws an IOException into the failure path.
                            Integer internetLatency = tunnelController.measureLatency();
                            if (internetLatency == null) {
                                vpnService.sessionLog.fail(ticket, FailureReason.DATA_PATH_FAILED);
                                throw new IOException("\u0422\u0443\u043d\u043d\u0435\u043b\u044c \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u043b \u0441\u0432\u044f\u0437\u044c, но \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442 \u0447\u0435\u0440\u0435\u0437 \u043d\u0435\u0433\u043e \u043d\u0435 \u043f\u0440\u043e\u0445\u043e\u0434\u0438\u0442");
                            }

                            if (!vpnService.isCurrentGeneration(token)) {
                                tunnelController.stop(false);
                                return;
                            }
                            // The CONNECTED status text includes the measured internet latency in
                            // milliseconds.
                            if (vpnService.updateState(
                                    token,
                                    VpnStage.CONNECTED,
                                    "\u0422\u0443\u043d\u0435\u043b\u044c \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d",
                                    "\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0430\u043a\u0442\u0438\u0432\u043d\u043e, " + internetLatency + " \u043c\u0441")) {
                                // The log is completed and the health runnable is posted only
                                // after CONNECTED is accepted. Monitoring then continues from the
                                // service's handler with the same request and attempt.
                                vpnService.sessionLog.advanceStage(ticket, Stage.COMPLETE);
                                vpnService.sessionLog.finish(ticket);
                                vpnService.handler.post(new NetworkHealthRunnable(
                                        vpnService,
                                        request,
                                        connectController,
                                        0));
                                Log.i(
                                        "BeltevanVpn",
                                        "VPN data path ready: handshake=" + handshakeLatency
                                                + "ms, internet=" + internetLatency + "ms");
                            }
                        }
                    }
                }
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that catching InterruptedException cleared. No error
            // state is reported, and the finally block still stops the tunnel if the generation
            // changed.
            Thread.currentThread().interrupt();
        } catch (Throwable ex) {
            // Failures of a superseded attempt are not reported; only the finally block deals with
            // them.
            if (vpnService.isCurrentGeneration(token)) {
                vpnService.bootstrapper.getClass();

                // visited catches cycles in the cause chain: a cause seen twice ends the walk.
                Set<Throwable> visited = new LinkedHashSet<>();
                boolean fatal = false;
                Throwable current = ex;

                // Walks the cause chain to decide whether the failure may be retried.
                int depth = 0;
                // The flag starts false and becomes true once an IOException is seen. The first
                // VpnIoException with a non-null retryable value overrides everything with that
                // value. A SecurityException or IllegalArgumentException, a repeated cause, or
                // reaching depth 8 before the chain ends forces false. Example: an IOException
                // caused by a RuntimeException with no cause gives true at depth 0, stays true at
                // depth 1, and the null cause ends the walk with true; a RuntimeException caused
                // by a SecurityException gives false.
                while (true) {
                    if (depth < 8) {
                        if (current == null) {
                            break;
                        }
                        if (visited.add(current)) {
                            VpnIoException vpnError = current instanceof VpnIoException ? (VpnIoException) current : null;
                            Boolean explicitRetryable = vpnError != null ? vpnError.retryable : null;

                            if (explicitRetryable != null) {
                                fatal = explicitRetryable;
                                break;
                            }
                            if (!(current instanceof SecurityException)
                                    && !(current instanceof IllegalArgumentException)) {
                                if (fatal || current instanceof IOException) {
                                    fatal = true;
                                }
                                current = current.getCause();
                                depth++;
                                continue;
                            }
                        }
                    }
                    fatal = false;
                    break;
                }

                // fatal holds the retryable verdict from the walk and is stored as
                // retryableFailure.
                connectController.retryableFailure = fatal;
                // The IOException test here looks only at the top-level exception, not at the
                // cause chain walked above.
                vpnService.sessionLog.fail(ticket, vpnService.sessionLog.failureReason(ticket, ex instanceof IOException));
                // This reported-failure path stops the tunnel with true, unlike the false used
                // when the attempt is superseded.
                tunnelController.stop(true);
                Log.w("BeltevanVpn", "VPN start failed", ex);
                VpnStage errorStage = VpnStage.ERROR;
                Object errorStateLock = BeltevanVpnService.stateLock;
                // ERROR carries describeError's text. The follow-up health runnable is posted only
                // if this state change is accepted.
                if (vpnService.updateState(token, errorStage, VpnPolicy.describeError(ex), "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f")) {
                    vpnService.handler.post(new NetworkHealthRunnable(
                            vpnService,
                            request,
                            connectController,
                            3));
                }
            }
        } finally {
            // Runs on every exit: normal completion, refusals, interrupts and failures. A tunnel
            // left by a superseded attempt is stopped here, so stop may run again after an earlier
            // stop(false).
            if (!vpnService.isCurrentGeneration(token)) {
                tunnelController.stop(false);
            }
        }
    }
}
