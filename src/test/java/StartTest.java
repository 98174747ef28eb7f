/*
 * Replays each line of example/calls.txt through a Start.Player that writes to an in-memory UTF-8
 * stream, then closes the player. It checks that the activity's controllers, sinks and update
 * executor were shut down. It also checks the first five output lines, one of them an event line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The README's start on its sample calls file.
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void sampleCallsFilePlaysThroughTheRegisteredChannels() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Start.Player player = new Start.Player(new PrintStream(bytes, true, "UTF-8"));
        for (String line : Files.readAllLines(Paths.get("example/calls.txt"))) player.play(line);
        net.beltevan.vpn.MainActivity activity = player.activity.get();
        player.close();
        assertTrue(activity.tunnelController.closed.get() && activity.connectionState.closed.get() && activity.serviceController.closing.get()
                && activity.eventSink.closing.get() && activity.updateExecutor.isShutdown());
        String[] lines = bytes.toString("UTF-8").split("\n");
        // The device id must be 64 lower-case hex digits, and an unknown method answers "not
        // implemented" rather than an error code.
        assertTrue(lines[0], lines[0].matches("beltevan/device info -> \\{id=\"[0-9a-f]{64}\", name=\"robolectric\", appVersion=\"1.0\"}"));
        assertTrue(lines[1], lines[1].startsWith("beltevan/vpn status -> {stage=\"disconnected\""));
        assertEquals("beltevan/account_link/codes listen -> null", lines[2]);
        assertEquals("event beltevan/account_link/codes -> awg2a_abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQ", lines[3]);
        assertEquals("beltevan/vpn unknownMethod -> not implemented", lines[4]);
    }
}
