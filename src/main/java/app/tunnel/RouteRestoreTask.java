/*
 * Delayed restart step that brings the VPN worker back on the network of the attempt it was
 * created for. It checks that the session is still current and that the health tracker still
 * matches the retry ticket, key, generation and session network. Then it refreshes the networks
 * and checks again, because the refresh can change the session. The result is one of four
 * outcomes: start the worker, wait for a network, defer by reposting the retry task, or stop.
 */
package app.tunnel;

import android.net.Network;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.beltevan.vpn.BeltevanVpnService;
import decision.Decision;
import app.checks.Checks;
import textspan.NoBranchMatchedException;

public final class RouteRestoreTask implements Runnable {
    public final BeltevanVpnService service;
    public final ConnectionRequest config;
    public final ConnectionAttempt route;
    public final RetryTicket request;
    public final kotlin.jvm.internal.Ref.ObjectRef retryTask;

    public RouteRestoreTask(BeltevanVpnService service, ConnectionRequest config, ConnectionAttempt route, RetryTicket request, kotlin.jvm.internal.Ref.ObjectRef retryTask) {
        this.service = service;
        this.config = config;
        this.route = route;
        this.request = request;
        this.retryTask = retryTask;
    }

    @Override
    public final void run() {
        Network expectedNetwork = this.route.network;
        Marker first = Marker.first;
        Marker third = Marker.third;
        Marker second = Marker.second;
        // Cleared on every run, including the early returns below.
        service.pendingStart = null;
        AtomicInteger generation = service.generation;
        HealthTracker healthTracker = service.connectionGuard;
        ConnectionRequest request = this.config;
        if (!service.isCurrentSession(request, route)) {
            return;
        }
        String key = BeltevanVpnService.connectionKey(request);
        int generationValue = generation.get();
        ConnectionAttempt session = service.session;
        Network sessionNetwork = session != null ? session.network : null;
        boolean shouldRestart = healthTracker.matches(this.request, key, generationValue, sessionNetwork);
        if (!shouldRestart) {
            return;
        }
        // onNetworksChanged can change the session, so the session check is repeated, and the key,
        // generation and session network are read again after it.
        service.onNetworksChanged();
        if (!service.isCurrentSession(config, route)) {
            return;
        }
        ArrayList<NetworkCandidate> networks = service.collectNetworks();
        boolean networkExists = false;
        // The expected network only counts if it is still listed with internet, is not a VPN and
        // has a priority above 0.
        if (!networks.isEmpty()) {
            for (NetworkCandidate candidate : networks) {
                if (Checks.areEqual(candidate.network, expectedNetwork) && candidate.hasInternet && !candidate.isVpn && candidate.priority > 0) {
                    networkExists = true;
                    break;
                }
            }
        }
        String postRestoreKey = BeltevanVpnService.connectionKey(config);
        int postRestoreGeneration = generation.get();
        ConnectionAttempt postRestoreSession = service.session;
        Network postRestoreSessionNetwork = postRestoreSession != null ? postRestoreSession.network : null;
        Number candidateExpiryNumber = service.networkSelector.candidateExpiry;

        Checks.checkNotNullParameter(postRestoreKey, "key");
        final Decision decision;
        // The checks run in order: a lost match stops, a missing network waits, a set
        // candidateExpiry defers, and anything else starts; for example a candidateExpiry of 0
        // gives a 1 ms defer because the delay is floored at 1.
        if (!healthTracker.matches(this.request, postRestoreKey, postRestoreGeneration, postRestoreSessionNetwork)) {
            decision = second;
        } else if (!networkExists) {
            decision = third;
        } else if (candidateExpiryNumber != null) {
            long waitMillis = candidateExpiryNumber.longValue();
            decision = new Defer(waitMillis < 1L ? 1L : waitMillis);
        } else {
            decision = first;
        }

        if (decision.equals(third)) {
            service.waitForNetwork();
            return;
        }

        if (decision.equals(first)) {
            service.startVpnWorker(
                    config,
                    expectedNetwork,
                    "\u0412\u043e\u0441\u0441\u0442\u0430\u043d\u0430\u0432\u043b\u0438\u0432\u0430\u0435\u043c \u0437\u0430\u0449\u0438\u0449\u0435\u043d\u043d\u044b\u0439 \u043a\u0430\u043d\u0430\u043b"
            );
            return;
        }

        if (decision instanceof Defer) {
            // The Runnable held in retryTask is recorded as pendingStart and then posted on the
            // service handler after the deferred delay.
            Runnable delayedStart = (Runnable) this.retryTask.element;
            if (delayedStart == null) {
                Checks.throwUninitializedPropertyAccessException("task");
                throw null;
            }
            service.pendingStart = delayedStart;
            service.handler.postDelayed(
                    delayedStart,
                    ((Defer) decision).delayMillis
            );
            return;
        }

        // The second outcome means the health tracker no longer matches, and nothing more is done.
        if (!decision.equals(second)) {
            throw new NoBranchMatchedException();
        }
    }
}
