// The start: runs MainActivity under Robolectric (the Android host) and plays the Dart UI from a
// calls file, one line each:
//   <channel> <method> [JSON arguments]   a method call; its reply is printed when it comes
//   allow | deny                          answers the VPN-permission dialog
//   pick <file path> | pick cancel        answers the document picker
//   allow-installs                        turns on "install unknown apps" for the app in Settings
//   download <file path>                  saves the file into the app's cache updates/ folder
//   link <url>                            delivers a VIEW intent, as a tapped link does
//   network <id> wifi|cellular|ethernet   a host network with validated internet comes up
//   network <id> default | lost           it becomes the default network, or it is lost
//   wait <milliseconds>                   lets the app's threads run
// $cache in a line stands for the app's cache folder. Every event the app sends to the Dart side
// and each activity that it starts are printed too. Run it with
//   mvn -q test -Dtest=Start -Dcalls=example/calls.txt
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.HostApplication;

import messaging.BinaryMessenger;
import messaging.BinaryReplyHandler;
import messaging.ChannelStreamHandler;
import messaging.DefaultCodec;
import messaging.MessageCodec;
import net.beltevan.vpn.BeltevanVpnService;
import net.beltevan.vpn.MainActivity;
import textspan.FlutterDirProvider;
import textspan.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Player player = new Player(System.out);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) player.play(line);
        player.close();
    }

    public static final class Player {
    private final PrintStream out;
    public final ActivityController<MainActivity> activity;
    public ServiceController<BeltevanVpnService> service;
    private int startId;
    private final List<AtomicReference<String>> pending = new ArrayList<>();
    /** How long a call waits for its reply before the next line is played. */
    public long replyWaitMillis = 8000;

    public Player(PrintStream out) {
        this.out = out;
        activity = Robolectric.buildActivity(MainActivity.class).create();
        activity.get().getFlutterEngine().dartSide = new BinaryMessenger() {
            @Override
            public void send(String channel, ByteBuffer message, BinaryReplyHandler reply) {
                Object event;
                try {
                    event = DefaultCodec.INSTANCE.decodeEnvelope(message);
                } catch (MessageCodec.FlutterError e) {
                    event = "error " + e.code + ": " + e.getMessage();
                }
                out.println("event " + channel + " -> " + show(event));
                reply.reply(null);
            }

            @Override
            public void setMessageHandler(String channel, ChannelStreamHandler handler) {
            }

            @Override
            public void setMessageHandler(String channel, ChannelStreamHandler handler, FlutterDirProvider taskQueue) {
            }
        };
        activity.start().resume();
        pump(50);
    }

    public void play(String line) throws Exception {
        String[] parts = line.replace("$cache", activity.get().getCacheDir().getPath()).trim().split("\\s+", 3);
        if (parts[0].isEmpty() || parts[0].startsWith("#")) return;
        switch (parts[0]) {
            case "allow":
            case "deny":
                answer(parts[0].equals("allow") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                break;
            case "pick":
                if (parts[1].equals("cancel")) {
                    answer(Activity.RESULT_CANCELED, null);
                } else {
                    Uri uri = Uri.parse("content://documents/" + Uri.encode(Paths.get(parts[1]).getFileName().toString()));
                    shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new FileInputStream(parts[1]));
                    answer(Activity.RESULT_OK, new Intent().setData(uri));
                }
                break;
            case "allow-installs":
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
                break;
            case "download":
                Path updates = Files.createDirectories(activity.get().getCacheDir().toPath().resolve("updates"));
                Files.copy(Paths.get(parts[1]), updates.resolve(Paths.get(parts[1]).getFileName()), StandardCopyOption.REPLACE_EXISTING);
                break;
            case "link":
                activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(parts[1])));
                break;
            case "network":
                network(Integer.parseInt(parts[1]), parts[2]);
                break;
            case "wait":
                pump(Long.parseLong(parts[1]));
                break;
            default:
                call(parts[0], parts[1], parts.length > 2 ? toJava(new JSONTokener(parts[2]).nextValue()) : null);
        }
        pump(50);
    }

    // Changes a host network as Android would, and tells the registered callbacks.
    private void network(int id, String change) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(id);
        List<ConnectivityManager.NetworkCallback> callbacks = new ArrayList<>(shadowOf(manager).getNetworkCallbacks());
        if (change.equals("lost")) {
            shadowOf(manager).removeNetwork(network);
            for (ConnectivityManager.NetworkCallback callback : callbacks) callback.onLost(network);
            return;
        }
        if (change.equals("default")) {
            shadowOf(manager).setActiveNetworkInfo(manager.getNetworkInfo(network));
        } else {
            int[] kinds = {"cellular".equals(change) ? 0 : 1, "wifi".equals(change) ? NetworkCapabilities.TRANSPORT_WIFI
                    : "cellular".equals(change) ? NetworkCapabilities.TRANSPORT_CELLULAR : NetworkCapabilities.TRANSPORT_ETHERNET};
            shadowOf(manager).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, kinds[0], 0, true, NetworkInfo.State.CONNECTED));
            HostApplication.setNetwork(manager, network, kinds[1]);
            for (ConnectivityManager.NetworkCallback callback : callbacks) callback.onAvailable(network);
        }
        for (ConnectivityManager.NetworkCallback callback : callbacks) callback.onCapabilitiesChanged(network, manager.getNetworkCapabilities(network));
    }

    private void answer(int resultCode, Intent data) {
        ShadowActivity.IntentForResult request = shadowOf(activity.get()).getNextStartedActivityForResult();
        if (request == null) {
            out.println("no dialog is open");
            return;
        }
        out.println("dialog " + request.requestCode + " -> " + (resultCode == Activity.RESULT_OK ? "ok" : "cancel"));
        shadowOf(activity.get()).receiveResult(request.intent, resultCode, data);
    }

    // Sends a call as the Dart side does and prints its reply when it comes: waits up to 8 s for
    // it, or until the app opens a dialog; a later reply is printed when it arrives.
    public String call(String channel, String method, Object arguments) {
        AtomicReference<String> reply = new AtomicReference<>();
        String name = channel + " " + method + " -> ";
        ByteBuffer message = DefaultCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments, 11, false));
        activity.get().getFlutterEngine().dispatchFromDart(channel, message, envelope -> {
            String text;
            if (envelope == null) {
                text = "not implemented";
            } else {
                try {
                    text = show(DefaultCodec.INSTANCE.decodeEnvelope(envelope));
                } catch (MessageCodec.FlutterError e) {
                    text = "error " + e.code + ": " + e.getMessage();
                }
            }
            synchronized (pending) {
                pending.remove(reply);
            }
            reply.set(text);
            out.println(name + text);
        });
        synchronized (pending) {
            pending.add(reply);
        }
        long deadline = System.currentTimeMillis() + replyWaitMillis;
        while (reply.get() == null && System.currentTimeMillis() < deadline
                && shadowOf(activity.get()).peekNextStartedActivityForResult() == null) pump(10);
        return reply.get();
    }

    // Runs the main looper and the app's threads for millis, the device clock keeping pace with
    // the real one, and starts the services that the app asked for, as Android does.
    public void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        long last = System.currentTimeMillis() - 10;
        do {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
            last = now;
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                    if (service != null) service.destroy();
                    service = Robolectric.buildService(BeltevanVpnService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // A dialog is printed when it is answered; an activity the app's activity starts
                // is taken off the dialogs too.
                ShadowActivity.IntentForResult dialog = shadowOf(activity.get()).peekNextStartedActivityForResult();
                if (dialog != null && dialog.intent == intent) {
                    if (dialog.requestCode >= 0) continue;
                    shadowOf(activity.get()).getNextStartedActivityForResult();
                }
                out.println("activity " + intent.getAction() + " " + intent.getDataString());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    public void close() {
        long deadline = System.currentTimeMillis() + 3 * replyWaitMillis;
        while (!pending.isEmpty() && System.currentTimeMillis() < deadline) pump(10);
        activity.pause().stop().destroy();
        if (service != null) service.destroy();
        pump(50);
    }

    static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(toJava(((JSONArray) json).get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    static String show(Object value) {
        if (value instanceof byte[]) return "<" + ((byte[]) value).length + " bytes>";
        if (value instanceof String) return (String) value;
        if (value instanceof Map) {
            List<String> entries = new ArrayList<>();
            ((Map<?, ?>) value).forEach((key, item) -> entries.add(key + "=" + (item instanceof String ? "\"" + item + "\"" : show(item))));
            return "{" + String.join(", ", entries) + "}";
        }
        if (value instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object item : (List<?>) value) items.add(show(item));
            return "[" + String.join(", ", items) + "]";
        }
        return String.valueOf(value);
    }
    }
}
