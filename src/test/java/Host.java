import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import app.platform.channel.PlatformBridge;
import app.tunnel.PresenceManager;
import app.tunnel.VpnPolicy;
import net.beltevan.vpn.BeltevanVpnService;

// Starts the app as the README's start does, after dropping what an earlier test left in the
// app's process-wide stores (one JVM runs all tests; a device would start a new process).
final class Host {
    static final String CONF = "[Interface]\nPrivateKey = yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk=\nAddress = 10.8.0.2/32, fd00::2/128\n"
            + "DNS = 10.8.0.1\nMTU = 1420\nJc = 4\n\n[Peer]\nPublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=\n"
            + "Endpoint = 203.0.113.5:51820\nAllowedIPs = %s\n";
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    final Start.Player player;

    Host() {
        VpnPolicy.routeCache = null;
        VpnPolicy.siteRoutingHolder = null;
        PresenceManager.instance = null;
        PlatformBridge.instance = null;
        synchronized (BeltevanVpnService.pendingRequests) {
            BeltevanVpnService.pendingRequests.requests.clear();
            BeltevanVpnService.pendingRequests.usedRequestIds.clear();
        }
        // FileProvider keeps the roots it first read; each test's app has its own cache folder.
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        player = new Start.Player(new PrintStream(output, true));
        player.replyWaitMillis = 1000;
    }

    // Connect arguments for profile with the configuration text whose peer allows allowedIps.
    static String connect(String profile, String allowedIps) {
        return "beltevan/vpn connect {\"profileId\":\"" + profile + "\",\"locationName\":\"Test\",\"runtimeConfigPayload\":"
                + org.json.JSONObject.quote(String.format(CONF, allowedIps)) + "}";
    }

    String play(String... lines) throws Exception {
        output.reset();
        for (String line : lines) player.play(line);
        return output.toString();
    }

    String out() {
        return output.toString();
    }

    String status() throws Exception {
        return play("beltevan/vpn status");
    }

    // The status once it holds every fragment, polled for up to 20 s; the last status otherwise.
    String until(String... fragments) throws Exception {
        String status = status();
        for (int i = 0; i < 100 && !java.util.Arrays.stream(fragments).allMatch(status::contains); i++) status = play("wait 200", "beltevan/vpn status");
        return status;
    }
}
