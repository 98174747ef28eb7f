/*
 * Drives the app through the Host player's text commands and checks device identity, sealed
 * session and presence storage, the presence posts recorded by AccountApi, the config file picker,
 * account-link codes, the ping cache and network identity. Most tests play command lines and match
 * the printed "command -> result" output, then read SharedPreferences directly to see what was
 * actually stored. A new Host per test resets the process-wide stores first, and its player is
 * closed after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import app.platform.channel.PlatformBridge;
import app.tunnel.PresenceManager;
import app.vpn.config.VpnConfigParser;
import net.beltevan.vpn.MainActivity;
import standin.AccountApi;

// beltevan/device, beltevan/session, presence, the config picker, account links, ping cache and
// network identity.
@RunWith(RobolectricTestRunner.class)
public class DeviceAndSessionTest {
    /**
     * Gives each test its own folder for the files the picker is shown; JUnit deletes it after the
     * test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit builds a fresh instance per test, so each test gets a Host whose constructor has just
     * cleared the shared singletons.
     */
    final Host host = new Host();

    @After
    public void close() {
        // Runs after every test, pass or fail, so each player is closed before the next Host
        // starts.
        host.player.close();
    }

    @Test
    public void deviceIdIsTheHashOfPackageAndAndroidIdAndInfoDropsRepeatedNames() throws Exception {
        ShadowBuild.setManufacturer("Pixel");
        // The model equals the manufacturer apart from case and outer spaces, so the expected info
        // name below keeps only "Pixel".
        ShadowBuild.setModel(" pixel ");
        // The expected id is the SHA-256 of this literal UTF-8 input, written as two lowercase hex
        // digits per byte, so 32 bytes give 64 characters.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("net.beltevan.vpn:".getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format("%02x", b));
        String out = host.play("beltevan/device id", "beltevan/device info");
        assertTrue(out, out.contains("beltevan/device id -> " + hex + "\n"));
        assertTrue(out, out.contains("beltevan/device info -> {id=\"" + hex + "\", name=\"Pixel\", appVersion=\"1.0\"}"));
    }

    @Test
    public void sessionIsSealedUnderTheKeystoreAndReadBack() throws Exception {
        // Save and read run in one play, so the read sees the value that was just sealed.
        String out = host.play("beltevan/session save \"token-1\"", "beltevan/session read");
        assertTrue(out, out.contains("beltevan/session read -> token-1"));
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("beltevan_session", 0);
        // The stored form must not contain the plain token.
        assertFalse(prefs.getString("session", "").contains("token-1"));
        // Overwrites the sealed entry with text that does not unseal; the read must then give null
        // and remove the entry.
        prefs.edit().putString("session", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA").commit();
        assertTrue(host.play("beltevan/session read").contains("-> null"));
        assertFalse(prefs.contains("session"));
        // Saving a blank token after a real one leaves no entry, so a blank save acts as a clear.
        host.play("beltevan/session save \"token-2\"", "beltevan/session save \"  \"");
        assertFalse(prefs.contains("session"));
        out = host.play("beltevan/session save \"token-3\"", "beltevan/session clear", "beltevan/session read");
        assertTrue(out, out.contains("beltevan/session clear -> null") && out.contains("beltevan/session read -> null"));
    }

    @Test
    public void presenceIsStoredSealedAndFollowsTheTunnel() throws Exception {
        String token = "token-" + System.nanoTime();
        // The first configuration is valid; the second has profiles as a list instead of a map, is
        // refused, and the first stays in force. The wait lets the background post finish.
        String out = host.play("beltevan/vpn configureAwg2Presence {\"deviceToken\":\"" + token + "\",\"deviceId\":\"d1\",\"profiles\":{\"p1\":\"preset-a\"}}",
                "beltevan/vpn configureAwg2Presence {\"deviceToken\":\"t\",\"deviceId\":\"d1\",\"profiles\":[]}", "wait 1000");
        assertTrue(out, out.contains("configureAwg2Presence -> null") && out.contains("error invalid_awg2_presence"));
        // Exactly one post while disconnected, and only for the first configuration's token.
        assertEquals(1, posts(token, false));
        String sealed = RuntimeEnvironment.getApplication().getSharedPreferences("beltevan_presence_store", 0).getString("configuration", "");
        // Base64 flag 2 is NO_WRAP; ISO-8859-1 maps each byte to one char, so this scans the raw
        // sealed bytes for the token.
        assertFalse(sealed.isEmpty() || new String(android.util.Base64.decode(sealed, 2), "ISO-8859-1").contains(token));
        host.play(VpnTest.SITES_OFF, Host.connect("p1", "0.0.0.0/0"), "allow");
        host.until("stage=\"connected\"");
        host.play("wait 500");
        // Connecting adds exactly one post with connected true.
        assertEquals(1, posts(token, true));
        // profile_id comes from the profiles map entry for the connected profile p1.
        assertEquals("preset-a", last(token).getString("profile_id"));
        host.play("beltevan/vpn disconnect {}", "wait 500");
        assertEquals(2, posts(token, false));
        // Three posts so far (configure, connect, disconnect), numbered 1 to 3.
        assertEquals(3L, last(token).getLong("sequence"));
        // Dropping the singleton makes getProfileStore build a new manager, which must reload and
        // unseal the stored configuration.
        PresenceManager.instance = null;
        PresenceManager reloaded = PresenceManager.lock.getProfileStore(RuntimeEnvironment.getApplication());
        host.play("wait 500");
        assertEquals(token, reloaded.holder.store.primary);
    }

    @Test
    public void presenceTakesTheServersNewerSequenceAndARevokedTokenClearsTheConfig() throws Exception {
        String token = "token-" + System.nanoTime();
        // The fake server reports 41 as the last sequence it saw for this token.
        AccountApi.SEQUENCES.put(token, 41L);
        host.play("beltevan/vpn configureAwg2Presence {\"deviceToken\":\"" + token + "\",\"deviceId\":\"d1\",\"profiles\":{}}", "wait 1000");
        // The next post takes 41 + 1 = 42 rather than restarting at 1, and 42 is also persisted
        // below.
        assertEquals(42L, last(token).getLong("sequence"));
        assertEquals(42L, RuntimeEnvironment.getApplication().getSharedPreferences("awg2_presence_sequences", 0).getAll().values().iterator().next());
        // Once the server treats the token as revoked, a post clears both the in-memory
        // configuration and the stored one.
        AccountApi.REVOKED.add(token);
        PresenceManager presence = PresenceManager.lock.getProfileStore(RuntimeEnvironment.getApplication());
        assertTrue(presence.postPresence(presence.holder.store, new app.tunnel.ProfileIdTask(0)));
        assertNull(presence.holder.store);
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("beltevan_presence_store", 0).contains("configuration"));
    }

    @Test
    public void presenceConfigLimitsAreChecked() {
        Map<String, Object> profiles = new LinkedHashMap<>();
        // i runs from 0 to MAX inclusive, giving MAX + 1 profiles, one over the limit.
        for (int i = 0; i <= VpnConfigParser.MAX_PRESENCE_PROFILES; i++) profiles.put("p" + i, "s");
        // The copy holds the same profiles map, so later changes to profiles are seen through
        // config.
        Map<String, Object> config = new LinkedHashMap<>(Map.of("deviceToken", "t", "deviceId", "d", "profiles", profiles));
        assertThrows(() -> VpnConfigParser.parsePresenceConfig(config));
        profiles.clear();
        // A profile whose value is only whitespace is refused.
        profiles.put("p", " ");
        assertThrows(() -> VpnConfigParser.parsePresenceConfig(config));
        profiles.put("p", "s");
        PlatformBridge parsed = VpnConfigParser.parsePresenceConfig(config);
        assertEquals(Map.of("p", "s"), parsed.storage);
    }

    @Test
    public void pickerAnswersEachOutcome() throws Exception {
        // 524_289 is one byte over 512 * 1024.
        File conf = write("home.conf", "[Interface]\n"), text = write("notes.txt", "x"), empty = write("empty.conf", ""),
                big = write("big.conf", "x".repeat(524_289));
        // The second pickConfig arrives while the first still waits for a pick, so it gets
        // config_picker_busy; each later pick answers the pickConfig just before it.
        String out = host.play("beltevan/config_file pickConfig", "beltevan/config_file pickConfig", "pick " + conf,
                "beltevan/config_file pickConfig", "pick " + text, "beltevan/config_file pickConfig", "pick " + empty,
                "beltevan/config_file pickConfig", "pick " + big, "beltevan/config_file pickConfig", "pick cancel");
        assertTrue(out, out.contains("-> error config_picker_busy") && out.contains("-> {name=\"home.conf\", content=\"[Interface]\n\"}"));
        assertTrue(out, out.contains("-> error config_file_extension") && out.contains("-> error config_file_empty"));
        // The last pickConfig is cancelled and answers null, which is the final line printed.
        assertTrue(out, out.contains("-> error config_file_read_failed: Файл .conf слишком большой") && out.endsWith("pickConfig -> null\n"));
    }

    @Test
    public void accountLinksKeepTheLastMatchingCodeUntilConsumed() throws Exception {
        // Codes are awg2a_ plus 43 characters; awg2a_short is too short and is ignored.
        String code = "awg2a_" + "A".repeat(43), later = "awg2a_" + "b".repeat(43);
        // Of the four links before the first consume, only the https link on the expected host
        // with path /connect/ is kept. Link lines print nothing, which is why the output starts
        // with the consume result.
        String out = host.play("link https://bot.vpn-app.example/connect/?code=" + code, "link https://bot.vpn-app.example/other?code=" + later,
                "link https://evil.example/connect?code=" + later, "link vpnapp://connect?code=awg2a_short", "beltevan/account_link consumeInitial",
                "link vpnapp://connect?code=" + code, "link vpnapp://connect?code=" + later, "beltevan/account_link consumeInitial",
                "beltevan/account_link consumeInitial", "beltevan/account_link openAccount");
        // Two vpnapp links in a row leave only the later code; it is handed out once, and the next
        // consume gives null.
        assertTrue(out, out.startsWith("beltevan/account_link consumeInitial -> " + code + "\nbeltevan/account_link consumeInitial -> " + later
                + "\nbeltevan/account_link consumeInitial -> null\n"));
        // openAccount starts a VIEW intent on the account page.
        assertTrue(out, out.contains("activity android.intent.action.VIEW https://app.vpn-service.example/account/\n"));
        Intent launch = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("vpnapp://connect?code=" + code));
        // A link in the launch intent reaches pendingCode during setup.
        assertEquals(code, org.robolectric.Robolectric.buildActivity(MainActivity.class, launch).setup().get().pendingCode);
    }

    @Test
    public void pingCacheFingerprintAndNetworkIdentity() throws Exception {
        // The fingerprint takes a string; the number 42 is refused.
        String out = host.play("beltevan/vpn writePingCache \"{\\\"a\\\":1}\"", "beltevan/vpn readPingCache", "beltevan/vpn configFingerprint \"abc\"",
                "beltevan/vpn configFingerprint 42", "beltevan/vpn physicalNetworkContext", "beltevan/vpn networkTransport");
        assertTrue(out, out.contains("readPingCache -> {\"a\":1}") && out.contains("configFingerprint -> " + MainActivity.hashSha256("abc")));
        // Under Robolectric the active network reports cellular, and the identity pairs that
        // transport with 0.
        assertTrue(out, out.contains("error invalid_config_fingerprint") && out.contains("physicalNetworkContext -> {identity=\"cellular:0\", transport=\"cellular\"}"));
        assertTrue(out, out.contains("networkTransport -> cellular"));
    }

    private File write(String name, String content) throws Exception {
        File file = folder.newFile(name);
        Files.writeString(file.toPath(), content);
        return file;
    }

    /**
     * Counts the presence posts that carry this token as bearer and have the given connected flag.
     */
    private static int posts(String token, boolean connected) throws Exception {
        int count = 0;
        for (JSONObject post : AccountApi.PRESENCE) if (post.getString("bearer").equals(token) && post.getBoolean("connected") == connected) count++;
        return count;
    }

    /**
     * The most recent post for the token, or null if there is none.
     */
    private static JSONObject last(String token) throws Exception {
        JSONObject found = null;
        for (JSONObject post : AccountApi.PRESENCE) if (post.getString("bearer").equals(token)) found = post;
        return found;
    }

    /**
     * Passes only when the call throws IllegalArgumentException; any other exception propagates,
     * and a normal return fails with "accepted".
     */
    private static void assertThrows(Runnable call) {
        try {
            call.run();
        } catch (IllegalArgumentException expected) {
            return;
        }
        throw new AssertionError("accepted");
    }
}
