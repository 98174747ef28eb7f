/*
 * Exercises per-app and per-site routing settings under Robolectric. Most tests send text commands
 * through a Host and search the text that play returns. Others read the SharedPreferences the
 * settings land in, or call the settings store and the domain parser directly. Apps are registered
 * with the shadow PackageManager through install before any listing or save. Static caches and
 * flags that would outlive a test are reset by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.tunnel.AppRoutingSettings;
import app.tunnel.SettingsSource;
import app.tunnel.SettingsWriter;
import app.tunnel.SiteRoutingException;
import app.vpn.config.VpnConfigParser;
import standin.StandInVpnBuilder;
import textspan.RequestRegistry;

// beltevan/app_routing and beltevan/site_routing.
@RunWith(RobolectricTestRunner.class)
public class RoutingSettingsTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own Host. Its player
     * is closed after each test so that nothing carries over into the next one.
     */
    final Host host = new Host();

    @After
    public void close() {
        host.player.close();
    }

    /**
     * Registers an app as the listing sees it: package info with uid and label, the uid-to-package
     * mapping, and a launcher activity that answers the MAIN/LAUNCHER intent. A non-null
     * sharedUserId marks the app as one whose uid is shared.
     */
    static void install(String name, int uid, String label, String sharedUserId) {
        PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.sharedUserId = sharedUserId;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(manager).installPackage(info);
        shadowOf(manager).setPackagesForUid(uid, name);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = name;
        launcher.activityInfo.name = name + ".Main";
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(manager).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    @Test
    public void listApplicationsSortsLaunchableAppsByLabelAndMarksSharedOnes() throws Exception {
        // The apps are installed as beta, Alpha, alpha, yet the expected list is com.alpha,
        // net.shared, org.beta. Labels therefore sort without regard to case, with "Alpha" ahead
        // of "alpha". The shared-uid app is still listed, but with canExclude=false and a
        // non-empty unavailableReason. iconBytes may appear on any entry.
        install("org.beta", 10101, "beta", null);
        install("com.alpha", 10102, "Alpha", null);
        install("net.shared", 10103, "alpha", "shared.user");
        String out = host.play("beltevan/app_routing listApplications");
        assertTrue(out, out.matches("(?s).*\\[\\{packageName=\"com.alpha\", label=\"Alpha\", canExclude=true(, iconBytes=<\\d+ bytes>)?}, "
                + "\\{packageName=\"net.shared\", label=\"alpha\", canExclude=false, unavailableReason=\"[^\"]+\"(, iconBytes=<\\d+ bytes>)?}, "
                + "\\{packageName=\"org.beta\", label=\"beta\", canExclude=true(, iconBytes=<\\d+ bytes>)?}].*"));
    }

    @Test
    public void appSettingsAreCheckedStoredAndAppliedToARunningTunnel() throws Exception {
        install("com.alpha", 10102, "Alpha", null);
        install("net.shared", 10103, "Shared", "shared.user");
        // Of the three saves, the first names the shared-uid app and gets routing_shared_app. The
        // second has a space in the name and gets routing_invalid_package. The third succeeds, but
        // gone.app is not installed and is dropped from the saved list. No tunnel runs yet, so
        // vpnActive and reconnecting are false.
        String out = host.play("beltevan/app_routing saveSettings {\"enabled\":true,\"excludedPackages\":[\"net.shared\"]}",
                "beltevan/app_routing saveSettings {\"enabled\":true,\"excludedPackages\":[\"bad name\"]}",
                "beltevan/app_routing saveSettings {\"enabled\":true,\"excludedPackages\":[\"com.alpha\",\"gone.app\"]}");
        assertTrue(out, out.contains("error routing_shared_app") && out.contains("error routing_invalid_package"));
        assertTrue(out, out.contains("{settings={enabled=true, excludedPackages=[com.alpha], isSupported=true, lockdownEnabled=null, vpnActive=false}, reconnecting=false}"));
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("beltevan_app_routing", 0);
        // The stored text is a version line, a 1 for enabled, then the excluded package.
        assertEquals("routing-v1\n1\ncom.alpha", prefs.getString("settings_v1", null));
        // routeCache is a static field, so its value would persist across calls within the JVM. It
        // is nulled before this getSettings check, which must still give the same settings.
        app.tunnel.VpnPolicy.routeCache = null;
        assertTrue(host.play("beltevan/app_routing getSettings").contains("{enabled=true, excludedPackages=[com.alpha]"));
        // SITES_OFF first saves site routing as disabled. The connect is then answered by "allow",
        // and the tunnel built for it carries com.alpha as a disallowed application.
        host.play(VpnTest.SITES_OFF, Host.connect("p1", "0.0.0.0/0"), "allow");
        host.until("stage=\"connected\"");
        assertEquals(List.of("com.alpha"), StandInVpnBuilder.lastEstablished.disallowedApplications);
        // Changing the settings while connected answers reconnecting=true, and the rebuilt tunnel
        // excludes nothing.
        out = host.play("beltevan/app_routing saveSettings {\"enabled\":false,\"excludedPackages\":[]}");
        assertTrue(out, out.contains("reconnecting=true"));
        host.until("stage=\"connected\"");
        assertEquals(List.of(), StandInVpnBuilder.lastEstablished.disallowedApplications);
    }

    @Test
    public void excludingAppsIsRefusedUnderLockdownWhileATunnelRuns() throws Exception {
        install("com.alpha", 10102, "Alpha", null);
        host.play(VpnTest.SITES_OFF, Host.connect("p1", "0.0.0.0/0"), "allow");
        host.until("stage=\"connected\"");
        standin.StandInVpnService.lockdown = true;
        try {
            // Under lockdown with a tunnel running, a non-empty exclusion list is refused with
            // routing_lockdown. An empty list is accepted and starts a reconnect.
            String out = host.play("beltevan/app_routing saveSettings {\"enabled\":true,\"excludedPackages\":[\"com.alpha\"]}",
                    "beltevan/app_routing saveSettings {\"enabled\":true,\"excludedPackages\":[]}");
            assertTrue(out, out.contains("error routing_lockdown") && out.contains("lockdownEnabled=true") && out.contains("reconnecting=true"));
        } finally {
            standin.StandInVpnService.lockdown = false;
        }
    }

    @Test
    public void savesAreRefusedWhileAConnectWaitsForPermission() throws Exception {
        // No "allow" follows the connect, so it keeps waiting for permission. Meanwhile both
        // channels refuse saves, each with its own busy code.
        String out = host.play(Host.connect("p1", "0.0.0.0/0"), "beltevan/app_routing saveSettings {\"enabled\":false,\"excludedPackages\":[]}",
                "beltevan/site_routing saveSettings {\"enabled\":true,\"bypassRussianDomains\":true,\"excludedDomains\":[]}");
        assertTrue(out, out.contains("app_routing saveSettings -> error routing_busy") && out.contains("site_routing saveSettings -> error site_routing_busy"));
    }

    @Test
    public void routingTextThatIsNotTheFormatReadsAsDefaults() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("t", 0);
        RequestRegistry store = new RequestRegistry(new SettingsSource(prefs, 0), new SettingsWriter(prefs, 0));
        // Each text fails a different check: an unknown version line, a second line that is not
        // the expected flag, and a package name with a space. Every one reads back as disabled
        // with an empty list rather than failing.
        for (String text : new String[]{"routing-v2\n1\na.b", "routing-v1\nyes", "routing-v1\n1\nbad name"}) {
            prefs.edit().putString("settings_v1", text).commit();
            AppRoutingSettings settings = store.getAppRoutingSettings();
            assertTrue(text, !settings.enabled && settings.excludedPackages.isEmpty());
        }
        assertTrue(store.B(new AppRoutingSettings(true, List.of("a.b", "c"))));
        // "c" has no dot and is still read back, so the package check on reading allows
        // single-label names while rejecting the space in "bad name".
        assertEquals(List.of("a.b", "c"), store.getAppRoutingSettings().excludedPackages);
    }

    @Test
    public void siteSettingsNormalizeAndSaveWhatTheMissingBackendAllows() throws Exception {
        // Six calls in order: read the defaults, normalize a URL with a Cyrillic domain, normalize
        // localhost, normalize with no input, save with routing enabled, and save disabled with
        // two spellings of one domain.
        String out = host.play("beltevan/site_routing getSettings", "beltevan/site_routing normalizeDomain {\"input\":\"https://Пример.РФ/path\"}",
                "beltevan/site_routing normalizeDomain {\"input\":\"localhost\"}", "beltevan/site_routing normalizeDomain {}",
                "beltevan/site_routing saveSettings {\"enabled\":true,\"bypassRussianDomains\":false,\"excludedDomains\":[]}",
                "beltevan/site_routing saveSettings {\"enabled\":false,\"bypassRussianDomains\":true,\"excludedDomains\":[\"WWW.Example.com\",\"www.example.com.\"]}");
        // isSupported is false here, and the defaults are disabled with bypassRussianDomains on.
        assertTrue(out, out.contains("getSettings -> {enabled=false, bypassRussianDomains=true, excludedDomains=[], isSupported=false, lockdownEnabled=null, vpnActive=false}"));
        // The scheme, the path and upper case are dropped. The ascii form is the punycode name,
        // and display keeps lower-case Cyrillic.
        assertTrue(out, out.contains("normalizeDomain -> {ascii=\"xn--e1afmkfd.xn--p1ai\", display=\"пример.рф\"}"));
        // Splitting on the error text and subtracting one counts its occurrences. There are
        // exactly two: from localhost and from the call with no input.
        assertEquals(out, 2, out.split("normalizeDomain -> error site_routing_invalid_domain", -1).length - 1);
        assertTrue(out, out.contains("error site_routing_unsupported"));
        assertTrue(out, out.contains("{settings={enabled=false, bypassRussianDomains=true, excludedDomains=[www.example.com], isSupported=false"));
        // siteRoutingHolder is static like routeCache and is nulled before the same kind of
        // reread.
        app.tunnel.VpnPolicy.siteRoutingHolder = null;
        assertTrue(host.play("beltevan/site_routing getSettings").contains("excludedDomains=[www.example.com]"));
    }

    @Test
    public void domainsKeepTheirLabelsRules() throws Exception {
        // A leading "*." and a trailing dot are stripped and the letters are lowered. The
        // ideographic full stop counts as a label separator.
        assertEquals("sub.example.co", VpnConfigParser.parseDomain("*.Sub.Example.CO.").ascii);
        assertEquals("example.com", VpnConfigParser.parseDomain("example。com").ascii);
        // Rejected in turn are: a label starting with a hyphen, an empty label, a digit in the
        // last label, a 64-character label (DNS caps labels at 63), and a space. Each must throw
        // SiteRoutingException with site_routing_invalid_domain. The AssertionError is not of the
        // caught type, so an accepted domain fails the test.
        for (String bad : new String[]{"-bad.com", "a..com", "example.c0m", "x".repeat(64) + ".com", "exa mple.com"}) {
            try {
                VpnConfigParser.parseDomain(bad);
                throw new AssertionError("accepted " + bad);
            } catch (SiteRoutingException expected) {
                assertEquals("site_routing_invalid_domain", expected.code);
            }
        }
    }
}
