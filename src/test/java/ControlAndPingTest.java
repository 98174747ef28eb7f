/*
 * Drives the app under Robolectric through host.player, feeding text commands made of a channel, a
 * method and JSON arguments, and asserting on the text that comes back, such as "-> {...}" results
 * and "error code" lines. Each test gets a new Host, which is closed after it; tests that change
 * the static StandInLinux tables clear them in finally. The checks cover control-request argument
 * rules, queue refusal, probe results per host and network, median latency, protected sockets,
 * cancellation and echo-reply validation.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.network.EchoResponseKt;
import app.tunnel.EndpointPingRequest;
import app.vpn.config.VpnConfigParser;
import standin.StandInLinux;
import standin.StandInVpnService;

// beltevan/awg2 control requests and beltevan/ping location probes.
@RunWith(RobolectricTestRunner.class)
public class ControlAndPingTest {
    final Host host = new Host();

    // A location probe on the network with that identity, one profile (p1, p2, ...) a host.
    static String ping(String requestId, String identity, String... hosts) {
        StringBuilder profiles = new StringBuilder();
        for (int i = 0; i < hosts.length; i++) {
            // %1$d reuses the profile number for the fingerprint, so two hosts give p1/f1 and
            // p2/f2; the transport is always cellular.
            profiles.append(i == 0 ? "" : ",").append(String.format("{\"profileId\":\"p%d\",\"host\":\"%s\",\"configFingerprint\":\"f%1$d\"}", i + 1, hosts[i]));
        }
        return String.format("beltevan/ping probeLocations {\"requestId\":\"%s\",\"networkIdentity\":\"%s\",\"networkTransport\":\"cellular\",\"profiles\":[%s]}",
                requestId, identity, profiles);
    }

    static int latency(String out) {
        // Reads latencyMs of the first reachable entry, or gives -1 when no entry was reachable.
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("status=\"reachable\", measuredAtMillis=\\d+, latencyMs=(\\d+)").matcher(out);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
    }

    @After
    public void close() {
        host.player.close();
    }

    @Test
    public void controlRequestGoesOutOverHttpsAndAnswersStatusAndBody() throws Exception {
        host.player.replyWaitMillis = 8000;
        // Four calls: the lower-case "post" goes out as POST; the http URL and the zero read
        // timeout both fail parsing, which gives the two invalid_awg2_request errors; the host
        // elsewhere.example gives network_unavailable.
        String out = host.play("beltevan/awg2 request {\"method\":\"post\",\"url\":\"https://app.vpnservice.example/api/x?y=1\",\"bearer\":\"b\",\"body\":\"hi\",\"readTimeoutMs\":5000}",
                "beltevan/awg2 request {\"method\":\"GET\",\"url\":\"http://app.vpnservice.example/\",\"readTimeoutMs\":5000}",
                "beltevan/awg2 request {\"method\":\"GET\",\"url\":\"https://app.vpnservice.example/\",\"readTimeoutMs\":0}",
                "beltevan/awg2 request {\"method\":\"GET\",\"url\":\"https://elsewhere.example/\",\"readTimeoutMs\":2000}");
        assertTrue(out, out.contains("-> {statusCode=200, body=\"{\"method\":\"POST\",\"path\":\"\\/api\\/x?y=1\",\"authorized\":true,\"body\":\"hi\"}\"}"));
        assertEquals(out, 2, out.split("error invalid_awg2_request", -1).length - 1);
        assertTrue(out, out.contains("error network_unavailable"));
        // A 1,100,000-character body, larger than MAX_RESPONSE_BYTES of 1,048,576, is expected to
        // end in response_too_large.
        String large = host.player.call("beltevan/awg2", "request", Map.of("method", "POST", "url", "https://app.vpnservice.example/", "body", "x".repeat(1_100_000), "readTimeoutMs", 9000));
        assertEquals("error response_too_large: Ответ сервера слишком большой", large);
    }

    @Test
    public void requestsBeyondTheProbesQueueAreRefused() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Three tasks that block on the latch occupy the tunnel controller's executor, so the
        // control request that follows is refused with network_unavailable.
        for (int i = 0; i < 3; i++) host.player.activity.get().tunnelController.executor.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        String out = host.play("beltevan/awg2 request {\"method\":\"GET\",\"url\":\"https://app.vpnservice.example/\",\"readTimeoutMs\":1000}");
        // Released after play, so the blocked tasks end and the executor is free again.
        release.countDown();
        assertTrue(out, out.contains("error network_unavailable"));
    }

    @Test
    public void probeMeasuresEachHostOnTheSameNetworkOnly() throws Exception {
        host.player.replyWaitMillis = 8000;
        // r1 probes six hosts on the current identity: nohost.invalid gets no answer, "bad host"
        // is an invalid host, and the other four are reachable. r2 names another identity, giving
        // the two network_changed results; r3 lacks networkIdentity and is rejected; r9 is not
        // running, so its cancel reports false.
        String out = host.play(ping("r1", "cellular:0", "198.51.100.7", "2001:db8::7", "localhost", "nohost.invalid", "bad host", "198.51.100.7"),
                ping("r2", "wifi:1", "198.51.100.7", "bad/host"), "beltevan/ping probeLocations {\"requestId\":\"r3\",\"profiles\":[]}",
                "beltevan/ping cancel {\"requestId\":\"r9\"}");
        // The pattern demands a positive timestamp and a latency whose first digit is not zero.
        assertEquals(out, 4, out.split("status=\"reachable\", measuredAtMillis=[1-9]\\d*, latencyMs=[1-9]", -1).length - 1);
        assertTrue(out, out.startsWith("beltevan/ping probeLocations -> {requestId=\"r1\", networkIdentity=\"cellular:0\", networkTransport=\"cellular\", method=\"icmp\""));
        assertTrue(out, out.contains("{profileId=\"p4\", configFingerprint=\"f4\", status=\"unknown\", measuredAtMillis=0, reason=\"no_response\"}, "
                + "{profileId=\"p5\", configFingerprint=\"f5\", status=\"unknown\", measuredAtMillis=0, reason=\"invalid_host\"}"));
        assertEquals(out, 2, out.split("reason=\"network_changed\"", -1).length - 1);
        assertTrue(out, out.contains("error invalid_ping_request") && out.contains("cancel -> {cancelled=false}"));
    }

    @Test
    public void latencyIsTheMedianOfAnsweredRoundsAndStrayRepliesAreIgnored() throws Exception {
        host.player.replyWaitMillis = 8000;
        try {
            // Round delays of 20, 300 and 100 have the median 100, so odd must fall in 80..139.
            StandInLinux.DELAYS.addAll(List.of(20L, 300L, 100L));
            int odd = latency(host.play(ping("r1", "cellular:0", "198.51.100.7")));
            // The -1 round is left out, and the median of 20 and 200 is 110, so even must fall in
            // 90..149.
            StandInLinux.DELAYS.addAll(List.of(20L, -1L, 200L));
            int even = latency(host.play(ping("r2", "cellular:0", "198.51.100.7")));
            assertTrue(odd + " " + even, odd >= 80 && odd < 140 && even >= 90 && even < 150);
            // Replies for .8 come from .9 and are ignored, so p1 ends with no_response.
            StandInLinux.ANSWERED_BY.put(InetAddress.getByName("198.51.100.8"), InetAddress.getByName("198.51.100.9"));
            String out = host.play(ping("r3", "cellular:0", "198.51.100.8"));
            assertTrue(out, out.contains("{profileId=\"p1\", configFingerprint=\"f1\", status=\"unknown\", measuredAtMillis=0, reason=\"no_response\"}"));
        } finally {
            StandInLinux.DELAYS.clear();
            StandInLinux.ANSWERED_BY.clear();
        }
    }

    @Test
    public void probeWhileConnectedSendsOnProtectedSockets() throws Exception {
        host.play(VpnTest.SITES_OFF, Host.connect("p1", "0.0.0.0/0"), "allow");
        host.until("stage=\"connected\"");
        int protectedBefore = StandInVpnService.PROTECTED.size();
        host.player.replyWaitMillis = 8000;
        assertTrue(latency(host.play(ping("r1", "cellular:0", "198.51.100.7"))) > 0);
        // While the tunnel is up, the probe must protect at least three new sockets so that its
        // packets bypass the tunnel.
        assertTrue(StandInVpnService.PROTECTED.size() >= protectedBefore + 3);
    }

    @Test
    public void cancelEndsTheRunningProbeAndAClosedManagerRefuses() throws Exception {
        // With no reply wait, the cancel is sent while probe r1 is still running; the "wait 500"
        // step then collects both answers.
        host.player.replyWaitMillis = 0;
        Map<String, Object> profile = Map.of("profileId", "p1", "host", "198.51.100.7", "configFingerprint", "f1");
        host.player.call("beltevan/ping", "probeLocations", Map.of("requestId", "r1", "networkIdentity", "cellular:0", "networkTransport", "cellular",
                "profiles", java.util.List.of(profile)));
        host.player.call("beltevan/ping", "cancel", Map.of("requestId", "r1"));
        String out = host.play("wait 500");
        assertTrue(out, out.contains("cancel -> {cancelled=true}") && out.contains("reason=\"cancelled\""));
        app.tunnel.VpnConnectionManager manager = host.player.activity.get().connectionState;
        // After close, a probe call made straight through the dispatcher must fail with
        // ping_unavailable.
        manager.close();
        String[] code = new String[1];
        new ralrilor.MethodCallDispatcher(3, manager).onMethodCall(new textspan.MethodCall("probeLocations", Map.of("requestId", "r2"), 11, false), new results.MethodResult() {
            public void success(Object result) {
            }

            public void error(String errorCode, String errorMessage, Object errorDetails) {
                code[0] = errorCode;
            }

            public void notImplemented() {
            }
        });
        assertEquals("ping_unavailable", code[0]);
    }

    @Test
    public void pingRequestsAreChecked() {
        // An empty networkIdentity and a missing configFingerprint are accepted, and the host
        // comes back lower-cased.
        EndpointPingRequest request = VpnConfigParser.parseRequest(Map.of("requestId", "r", "networkIdentity", "", "networkTransport", "wifi",
                "profiles", java.util.List.of(Map.of("profileId", "p", "host", "Example.COM"))));
        assertEquals("example.com", request.profiles.get(0).host);
        // One map lacks profiles and the other's profile lacks host; both must throw
        // IllegalArgumentException.
        for (Object bad : new Object[]{Map.of("requestId", "r"), Map.of("requestId", "r", "networkIdentity", "", "networkTransport", "wifi",
                "profiles", java.util.List.of(Map.of("profileId", "p")))}) {
            try {
                VpnConfigParser.parseRequest(bad);
                throw new AssertionError("accepted " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void echoReplyMustMatchTypeIdSequenceAndToken() {
        // The reply layout is byte 0 for the type, bytes 4-5 for the identifier, bytes 6-7 for the
        // sequence, then the 16-byte token from byte 8, 24 bytes in all.
        byte[] token = new byte[16];
        for (int i = 0; i < 16; i++) token[i] = (byte) (i * 7);
        byte[] reply = new byte[512];
        reply[0] = 0;
        // 40000 is 0x9C40, written high byte first: 0x9C, then 0x40.
        reply[4] = (byte) (40000 >> 8);
        reply[5] = (byte) 40000;
        reply[7] = 2;
        System.arraycopy(token, 0, reply, 8, 16);
        assertTrue(EchoResponseKt.validateEchoResponse(reply, 24, false, 40000, 2, token));
        // Each of the next four calls changes one input so that it must fail: 23 bytes is one
        // short, true expects type 129, and 40001 and 1 are the wrong identifier and sequence.
        assertFalse(EchoResponseKt.validateEchoResponse(reply, 23, false, 40000, 2, token));
        assertFalse(EchoResponseKt.validateEchoResponse(reply, 24, true, 40000, 2, token));
        assertFalse(EchoResponseKt.validateEchoResponse(reply, 24, false, 40001, 2, token));
        assertFalse(EchoResponseKt.validateEchoResponse(reply, 24, false, 40000, 1, token));
        // Type 0 is the ICMP echo reply and 129 the ICMPv6 one; with the type set to 129, the flag
        // true now matches.
        reply[0] = (byte) 129;
        assertTrue(EchoResponseKt.validateEchoResponse(reply, 24, true, 40000, 2, token));
        // Flipping one bit of token byte 12 (reply byte 20) must make the check fail.
        reply[20] ^= 1;
        assertFalse(EchoResponseKt.validateEchoResponse(reply, 24, true, 40000, 2, token));
    }
}
