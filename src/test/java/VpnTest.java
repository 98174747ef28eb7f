import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.net.Network;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import app.tunnel.PermissionRequestGate;
import app.tunnel.HealthTracker;
import app.tunnel.NetworkCandidate;
import app.tunnel.PendingPermissionRequest;
import app.tunnel.RouteSelector;
import app.tunnel.TunnelParameters;
import app.tunnel.TunnelTelemetry;
import app.tunnel.VpnRequestContext;
import net.beltevan.vpn.BeltevanVpnService;
import standin.LoopbackInternet;
import standin.StandInVpnBuilder;

// beltevan/vpn connect, status and disconnect, and the service flow behind them.
@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    /**
     * Saves site routing fully off. Tests that expect a tunnel to come up play this before
     * connecting.
     */
    static final String SITES_OFF = "beltevan/site_routing saveSettings {\"enabled\":false,\"bypassRussianDomains\":false,\"excludedDomains\":[]}";
    final Host host = new Host();

    @After
    public void close() {
        LoopbackInternet.reachable = true;
        host.player.close();
    }

    @Test
    public void connectAsksOnceThenRunsToConnectedAndDisconnects() throws Exception {
        // The second connect arrives while the first still waits for permission and is refused as
        // busy. Only after "allow" does the first connect answer with stage preparing.
        String out = host.play(SITES_OFF, Host.connect("p1", "0.0.0.0/0, ::/0"), Host.connect("p1", "0.0.0.0/0"));
        assertTrue(out, out.contains("beltevan/vpn connect -> error vpn_connect_busy"));
        out = host.play("allow");
        assertTrue(out, out.contains("beltevan/vpn connect -> {stage=\"preparing\""));
        out = host.until("stage=\"connected\"");
        assertTrue(out, out.contains("stage=\"connected\"") && out.contains("profileId=\"p1\"") && out.contains("transportReady=\"true\""));
        StandInVpnBuilder tun = StandInVpnBuilder.lastEstablished;
        assertEquals(List.of("10.8.0.2/32", "fd00::2/128"), tun.addresses);
        assertEquals(List.of("0.0.0.0/0", "::/0"), tun.routes);
        assertEquals(List.of("10.8.0.1"), tun.dnsServers);
        assertEquals(1420, tun.mtu);
        assertTrue(LoopbackInternet.ANSWERED.contains("1.1.1.1:443"));
        assertTrue(host.player.service.get().scheduledCheck != null);
        // The record is cleared and one check is scheduled on the service with zero delay. After
        // the wait, the record holds exactly one new reach and the stage is still connected.
        LoopbackInternet.ANSWERED.clear();
        BeltevanVpnService.scheduleHealthCheck(host.player.service.get(), 0L, true, 0);
        assertTrue(host.play("wait 1500", "beltevan/vpn status").contains("stage=\"connected\""));
        assertEquals(List.of("1.1.1.1:443"), LoopbackInternet.ANSWERED);
        // Notification 2105 carries the active-connection text and an icon that loads.
        android.app.Notification shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class)).getNotification(2105);
        assertTrue(shown.extras.getString(android.app.Notification.EXTRA_TEXT).startsWith("Соединение активно, "));
        assertTrue(shown.getSmallIcon().loadDrawable(RuntimeEnvironment.getApplication()) != null);
        out = host.play("beltevan/vpn disconnect {}");
        assertTrue(out, out.contains("stage=\"disconnected\"") && out.contains("confirmed=true"));
    }

    @Test
    public void revokingTheVpnTearsTheTunnelDown() throws Exception {
        host.play(SITES_OFF, Host.connect("p1", "0.0.0.0/0"), "allow");
        host.until("stage=\"connected\"");
        // onRevoke is called directly, as the system does when VPN permission is taken away.
        // Status then reads disconnected with no transport, and currentConfig is null.
        host.player.service.get().onRevoke();
        String out = host.status();
        assertTrue(out, out.contains("stage=\"disconnected\"") && out.contains("transportReady=\"false\""));
        assertNull(host.player.service.get().currentConfig);
    }

    @Test
    public void deniedPermissionAndInvalidArgumentsAnswerTheirErrors() throws Exception {
        // "deny" ends the pending connect with vpn_permission_denied. isProbe given as the string
        // "yes" instead of a boolean gives vpn_request_invalid. Neither leaves a tunnel.
        String out = host.play(Host.connect("p1", "0.0.0.0/0"), "deny", "beltevan/vpn connect {\"isProbe\":\"yes\"}");
        assertTrue(out, out.contains("beltevan/vpn connect -> error vpn_permission_denied"));
        assertTrue(out, out.contains("beltevan/vpn connect -> error vpn_request_invalid"));
        assertTrue(host.status().contains("stage=\"disconnected\""));
    }

    @Test
    public void splitTunnelIsReadyAndUnusablePayloadEndsInErrorWithDiagnostics() throws Exception {
        host.play(SITES_OFF, Host.connect("p1", "10.0.0.0/8"), "allow");
        assertTrue(host.until("stage=\"ready\"").contains("stage=\"ready\""));
        host.play("beltevan/vpn connect {\"profileId\":\"p2\",\"runtimeConfigPayload\":\"[Peer]\\nEndpoint\"}", "allow");
        String out = host.until("stage=\"error\"");
        assertTrue(out, out.contains("stage=\"error\"") && out.contains("profileId=\"p2\""));
        assertTrue(out, out.contains("reasonCode=\"runtime_invalid\"") && out.contains("milestones=[{stage=\"prepare\""));
        assertEquals(Boolean.FALSE, host.player.service.get().session.retryableFailure);
    }

    @Test
    public void internetCheckFailureIsRetryableError() throws Exception {
        // With loopback unreachable, the handshake is still observed but the data path check
        // fails. This error is marked retryable, unlike the bad payload above.
        LoopbackInternet.reachable = false;
        host.play(SITES_OFF, Host.connect("p1", "0.0.0.0/0"), "allow");
        String out = host.until("stage=\"error\"");
        assertTrue(out, out.contains("stage=\"error\"") && out.contains("reasonCode=\"data_path_failed\"") && out.contains("handshakeObserved=true"));
        assertEquals(Boolean.TRUE, host.player.service.get().session.retryableFailure);
    }

    @Test
    public void disconnectCancelsThePendingConnectAndReportsAnotherRequest() throws Exception {
        // A disconnect naming another request id is not confirmed and leaves the connect waiting.
        // A disconnect with no id cancels it with vpn_connect_cancelled and is confirmed.
        String out = host.play(Host.connect("p1", "0.0.0.0/0"), "beltevan/vpn disconnect {\"requestId\":\"other\"}");
        assertTrue(out, out.contains("confirmed=false"));
        out = host.play("beltevan/vpn disconnect {}");
        assertTrue(out, out.contains("beltevan/vpn connect -> error vpn_connect_cancelled") && out.contains("confirmed=true"));
    }

    @Test
    public void disconnectProfilesStopsOnlyTheListedProfiles() throws Exception {
        host.play(SITES_OFF, Host.connect("p1", "0.0.0.0/0"), "allow");
        host.until("stage=\"connected\"");
        // Listing only p2 leaves p1 connected. The list is accepted both inside a profileIds
        // object and as a bare array.
        host.play("beltevan/vpn disconnectProfiles {\"profileIds\":[\"p2\"]}");
        assertTrue(host.status().contains("stage=\"connected\""));
        host.play("beltevan/vpn disconnectProfiles [\"p1\"]");
        assertTrue(host.status().contains("stage=\"disconnected\""));
    }

    @Test
    public void networksFailOverToTheNewDefaultAndWaitWhenNoneIsLeft() throws Exception {
        host.play(SITES_OFF, Host.connect("p1", "0.0.0.0/0"), "allow");
        host.until("stage=\"connected\"");
        // The tunnel starts on network 0, identified as cellular, and making network 1 the default
        // moves it to wifi. Losing both networks leaves it waiting for internet. A new ethernet
        // network 2 that becomes the default brings it back to connected.
        assertTrue(host.status().contains("networkIdentity=\"cellular:0\""));
        host.play("network 1 default");
        String out = host.until("stage=\"connected\"", "networkIdentity=\"wifi:");
        assertTrue(out, out.contains("stage=\"connected\"") && out.contains("networkIdentity=\"wifi:"));
        host.play("network 1 lost", "network 0 lost");
        assertTrue(host.until("detail=\"Ожидаем").contains("detail=\"Ожидаем подключение к интернету\""));
        host.play("network 2 ethernet", "network 2 default");
        out = host.until("stage=\"connected\"", "ethernet:");
        assertTrue(out, out.contains("stage=\"connected\"") && out.contains("ethernet:"));
    }

    @Test
    public void serviceAcceptsAProbeOnlyWhenRegisteredAndNoRequestIdTwice() {
        // A probe is a CONNECT intent with is_probe set. Started before r1 is registered, it
        // leaves no config. r1 is then put into the static pendingRequests under its lock and
        // cancelled at once. A second start with the same id still leaves no config.
        Intent probe = new Intent(RuntimeEnvironment.getApplication(), BeltevanVpnService.class)
                .setAction("net.beltevan.vpn.action.CONNECT").putExtra("profile_id", "p1").putExtra("request_id", "r1").putExtra("is_probe", true);
        BeltevanVpnService service = Robolectric.buildService(BeltevanVpnService.class, probe).create().startCommand(0, 1).get();
        assertNull(service.currentConfig);
        synchronized (BeltevanVpnService.pendingRequests) {
            BeltevanVpnService.pendingRequests.requests.put("r1", new VpnRequestContext("r1", "p1", true));
        }
        BeltevanVpnService.pendingRequests.cancel("r1");
        service.onStartCommand(probe, 0, 2);
        assertNull(service.currentConfig);
        service.onDestroy();
    }

    @Test
    public void permissionGateHandsTheRequestToItsOwnIdOnly() {
        // The gate holds one pending request for r1 while it awaits a result. Another id gets null
        // and leaves the request in place. r1 then takes it, which clears pendingRequest while
        // awaitingResult stays true. A null id afterwards gets null.
        PermissionRequestGate gate = new PermissionRequestGate();
        gate.pendingRequest = new PendingPermissionRequest(new VpnRequestContext("r1", "p1", false), null);
        gate.awaitingResult = true;
        assertNull(gate.takePending("r2", false));
        assertTrue(gate.takePending("r1", true) != null && gate.awaitingResult && gate.pendingRequest == null);
        assertNull(gate.takePending(null, false));
    }

    @Test
    public void guardRetriesOnlyItsOwnNonProbeRequestAndSelectorPrefersTheValidatedDefault() {
        // canRetry is true only for the tracker's own key on a non-probe request. advance raises
        // revision only for the tracker's own key, so two calls, one with a foreign key, raise it
        // by exactly one.
        HealthTracker guard = new HealthTracker();
        guard.requestKey = "r:p";
        guard.active = true;
        assertTrue(guard.canRetry("r:p", false));
        assertFalse(guard.canRetry("r:p", true) || guard.canRetry("other:p", false));
        long revision = guard.revision;
        guard.advance("r:p", false);
        guard.advance("other:p", false);
        assertEquals(revision + 1, guard.revision);
        Network cellular = ShadowNetwork.newInstance(0), wifi = ShadowNetwork.newInstance(1), ethernet = ShadowNetwork.newInstance(2);
        RouteSelector selector = new RouteSelector();
        // Cellular is picked while it is present, although wifi and ethernet have larger second
        // arguments. With cellular removed, wifi is picked. Ethernet, whose first flag is false,
        // is picked only once wifi is in the selector's excluded set.
        ArrayList<NetworkCandidate> candidates = new ArrayList<>(List.of(new NetworkCandidate(cellular, 10, true, true, false, true),
                new NetworkCandidate(wifi, 20, true, false, false, true), new NetworkCandidate(ethernet, 30, false, false, false, true)));
        assertSame(cellular, selector.pick(candidates));
        candidates.remove(0);
        assertSame(wifi, selector.pick(candidates));
        selector.excluded.add(wifi);
        assertSame(ethernet, selector.pick(candidates));
    }

    @Test
    public void startInputsWithoutConfigAndSnapshotsWithoutTransportCompareAndHash() {
        Network network = ShadowNetwork.newInstance(0);
        // Value types with null fields must still compare and hash. Two TunnelParameters with a
        // null fourth argument hash alike. Telemetry with null fields equals its twin, and one
        // field going from null to "unknown" breaks equality.
        TunnelParameters parameters = new TunnelParameters("s", network, "Test", null, true);
        assertEquals(parameters.hashCode(), new TunnelParameters("s", network, "Test", null, true).hashCode());
        TunnelTelemetry telemetry = new TunnelTelemetry("s", 0L, 0L, false, 0L, -1, null, "", 0L, null);
        TunnelTelemetry same = new TunnelTelemetry("s", 0L, 0L, false, 0L, -1, null, "", 0L, null);
        assertTrue(telemetry.equals(same) && telemetry.hashCode() == same.hashCode());
        assertFalse(telemetry.equals(new TunnelTelemetry("s", 0L, 0L, false, 0L, -1, "unknown", "", 0L, null)));
    }
}
