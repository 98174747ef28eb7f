/*
 * Checks installUpdate on the update channel. A file is placed with a "download" command, then
 * install calls either open the system installer through a content URI or answer error codes.
 * TemporaryFolder gives each test its own apk file, and the Host player is closed after every
 * test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// beltevan/update: installing a downloaded update.
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    final Host host = new Host();

    @After
    public void close() {
        host.player.close();
    }

    @Test
    public void downloadedUpdateOpensTheInstaller() throws Exception {
        File apk = folder.newFile("beltevan.apk");
        // With installs allowed first, the call opens an ACTION_VIEW activity for the file's
        // content URI and itself answers null.
        String out = host.play("allow-installs", "download " + apk, "beltevan/update installUpdate {\"path\":\"$cache/updates/beltevan.apk\"}");
        assertTrue(out, out.contains("activity android.intent.action.VIEW content://net.beltevan.vpn.updates/updates/beltevan.apk\n")
                && out.contains("beltevan/update installUpdate -> null\n"));
    }

    @Test
    public void installAnswersPermissionMissingFileAndOutsideFolder() throws Exception {
        File apk = folder.newFile("beltevan.apk");
        // Before "allow-installs", the call answers update_install_permission and opens the
        // unknown-sources settings for the package. After it, other.apk and the call with no
        // arguments both give update_file_missing. The absolute temp path, outside the updates
        // folder, ends with update_install_unavailable.
        String out = host.play("download " + apk, "beltevan/update installUpdate {\"path\":\"$cache/updates/beltevan.apk\"}", "allow-installs",
                "beltevan/update installUpdate {\"path\":\"$cache/updates/other.apk\"}", "beltevan/update installUpdate",
                "beltevan/update installUpdate {\"path\":\"" + apk + "\"}");
        assertTrue(out, out.contains("beltevan/update installUpdate -> error update_install_permission"));
        assertTrue(out, out.contains("activity android.settings.MANAGE_UNKNOWN_APP_SOURCES package:net.beltevan.vpn\n"));
        assertEquals(out, 2, out.split("error update_file_missing", -1).length - 1);
        assertTrue(out, out.endsWith("installUpdate -> error update_install_unavailable: Android не открыл установщик обновления\n"));
    }
}
