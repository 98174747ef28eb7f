/*
 * Hosts the Flutter UI and acts as the Android side of its channels: it registers the method
 * channels with their handlers and controllers, an event channel for deep-link codes, and a
 * channel that installs updates on a background thread. It also provides public helpers for
 * starting the VPN service, reading a picked .conf file, hashing a device id and handling connect
 * links. A connect request first goes through VpnService.prepare; if Android needs consent, the
 * request is parked in vpnPermissionGate and finished in onActivityResult, otherwise
 * startVpnService runs at once and the caller gets the "preparing" map. A config-file pick is
 * answered in the same way from the result parked in pendingResult, and deep-link codes go to
 * codeListener or wait in pendingCode while none is set.
 */
package net.beltevan.vpn;

import io.flutter.embedding.android.FlutterActivity;



import app.util.ArrayUtils;
import app.util.EmptyLists;
import app.util.Maps;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.provider.OpenableColumns;
import android.provider.Settings;

import app.vpn.config.VpnConfigParser;

import kotlin.text.Regex;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import links.CodeListener;

import app.text.Charsets;

import requests.PendingRequestRegistry;

import app.platform.channel.PlatformBridge;
import app.tunnel.ActivityFlagSupplier;
import app.tunnel.BackgroundTask;
import app.tunnel.ConnectionProbe;
import app.tunnel.VpnChannelHandler;
import io.flutter.embedding.engine.FlutterEngine;
import app.tunnel.HostHelper;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import messaging.BinaryMessenger;
import messaging.DefaultCodec;
import messaging.MethodCallHandler;
import ralrilor.MethodCallDispatcher;
import textspan.SpannedText;
import app.tunnel.NotificationHelper;
import app.tunnel.PendingPermissionRequest;
import app.tunnel.PermissionRequestGate;
import app.tunnel.SiteRoutingController;
import app.tunnel.VpnConnectionManager;
import app.tunnel.VpnController;
import app.tunnel.VpnRequestContext;
import app.tunnel.NetworkContext;
import app.tunnel.VpnPolicy;
import app.tunnel.VpnStage;
import app.model.Failure;
import app.model.KeyValue;
import app.result.ResultUtils;
import app.text.StringUtils;
import app.tunnel.HexFormatter;
import results.MethodResult;

public final class MainActivity extends FlutterActivity {

    /**
     * The two request codes tell the permission dialog and the file picker apart in
     * onActivityResult.
     */
    private static final int VPN_PERMISSION_REQUEST_CODE = 4117;
    private static final int CONFIG_FILE_REQUEST_CODE = 4118;
    /**
     * Accepts a code made of the prefix awg2a_ followed by exactly 43 letters, digits, underscores
     * or hyphens, with nothing before or after.
     */
    public static final Regex CODE_PATTERN =
            new Regex("^awg2a_[A-Za-z0-9_-]{43}$");

    public VpnConnectionManager connectionState;
    public ConnectionProbe tunnelController;
    public VpnController serviceController;
    public SiteRoutingController eventSink;
    public ExecutorService updateExecutor;

    /**
     * Result of the config-file pick that is waiting for onActivityResult; it is taken and cleared
     * there, and the callback does nothing while it is null.
     */
    public MethodResult pendingResult;
    /**
     * Last valid deep-link code that arrived while codeListener was null; a newer code overwrites
     * it.
     */
    public String pendingCode;
    public CodeListener codeListener;

    /**
     * Guards the single pending VPN permission request; this class reads and writes its fields
     * only inside synchronized blocks on the gate.
     */
    public final PermissionRequestGate vpnPermissionGate = new PermissionRequestGate();

    /**
     * Registers the platform channels that the Dart side calls, their controllers, and the event
     * channel of deep-link codes; a link that launched the activity is handled here.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger messenger = flutterEngine.getDartExecutor();
        String[] names = {"beltevan/vpn", "beltevan/device", "beltevan/config_file", "beltevan/account_link", "beltevan/session"};
        // Each handler gets its channel's position in names, from 0 for beltevan/vpn to 4 for
        // beltevan/session, so reordering the array changes the index a channel receives.
        for (int index = 0; index < names.length; index++) {
            register(messenger, names[index], new VpnChannelHandler(this, index));
        }
        // The app-routing and site-routing controllers share this one flag instance.
        ActivityFlagSupplier busyFlag = new ActivityFlagSupplier(this, 0);
        tunnelController = new ConnectionProbe(this);
        connectionState = new VpnConnectionManager(this);
        serviceController = new VpnController(this, busyFlag);
        eventSink = new SiteRoutingController(this, busyFlag);
        // Each dispatcher gets a distinct id from 2 to 5, and the returned channel is stored on
        // its controller.
        tunnelController.pendingJob = register(messenger, "beltevan/awg2", new MethodCallDispatcher(2, tunnelController));
        connectionState.pendingJob = register(messenger, "beltevan/ping", new MethodCallDispatcher(3, connectionState));
        serviceController.pendingCall = register(messenger, "beltevan/app_routing", new MethodCallDispatcher(4, serviceController));
        eventSink.pendingJob = register(messenger, "beltevan/site_routing", new MethodCallDispatcher(5, eventSink));
        // A single worker runs update installs one at a time, in the order they were requested.
        updateExecutor = Executors.newSingleThreadExecutor();
        register(messenger, "beltevan/update", (call, result) -> {
            if (!"installUpdate".equals(call.method)) {
                result.notImplemented();
                return;
            }
            // A non-map argument or a non-string path gives an empty path, so the task receives
            // File("").
            Object path = call.arguments instanceof Map ? ((Map) call.arguments).get("path") : null;
            // The result is wrapped so that the background task's reply is delivered on the UI
            // thread.
            updateExecutor.execute(new BackgroundTask(new HostHelper(this), new File(path instanceof String ? (String) path : ""), onUiThread(result), 1));
        });
        String codes = "beltevan/account_link/codes";
        messenger.setMessageHandler(codes, new PlatformBridge(new HostHelper(0, this), new AtomicReference<>(),
                new PlatformBridge(messenger, codes, DefaultCodec.INSTANCE)));
        // This runs after every channel is registered, so a code from the launching intent is
        // handled with the handlers already in place.
        handleDeepLink(getIntent());
    }

    /**
     * Creates the named channel, attaches the handler and returns the channel so the caller can
     * keep it.
     */
    private static SpannedText register(BinaryMessenger messenger, String name, MethodCallHandler handler) {
        SpannedText channel = new SpannedText(messenger, name);
        channel.handler(handler);
        return channel;
    }

    // Hands each answer of a call that a background task takes to the UI thread.
    private MethodResult onUiThread(MethodResult result) {
        return new MethodResult() {
            @Override
            public void success(Object value) {
                runOnUiThread(() -> result.success(value));
            }

            @Override
            public void error(String code, String message, Object details) {
                runOnUiThread(() -> result.error(code, message, details));
            }

            @Override
            public void notImplemented() {
                runOnUiThread(result::notImplemented);
            }
        };
    }

    @Override
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
        tunnelController.close();
        connectionState.close();
        serviceController.close();
        eventSink.close();
        // shutdown accepts no new installs but lets an install that is already queued or running
        // finish.
        updateExecutor.shutdown();
        super.cleanUpFlutterEngine(flutterEngine);
    }

    /**
     * Returns EmptyLists.EMPTY for anything that is not a List; otherwise each item is turned into
     * text and trimmed, and null or blank items are dropped, so [" a ", null, "  ", 5] becomes
     * ["a", "5"].
     */
    public static List toStringList(Object value) {
        Iterable items = value instanceof List ? (List) value : null;
        if (items == null) {
            return EmptyLists.EMPTY;
        }
        ArrayList list = new ArrayList<>();
        for (Object item : items) {
            String text = item != null ? item.toString() : null;
            String trimmed = text != null ? StringUtils.trim(text).toString() : null;
            if (trimmed != null && trimmed.length() > 0) {
                list.add(trimmed);
            }
        }
        return list;
    }

    /**
     * Computes SHA-256 over the UTF-8 bytes and joins the 32 digest bytes into text with a
     * HexFormatter.
     */
    public static String hashSha256(String value) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = value.getBytes(Charsets.UTF_8);
        return ArrayUtils.joinToString(digest.digest(bytes), new HexFormatter(4));
    }

    /**
     * Parses the request again from the same args and builds the reply for a started connection:
     * stage preparing, a fixed detail message, and the request's requestId, profileId and isProbe.
     */
    public static Map buildResultMap(Map args) {
        VpnRequestContext request = VpnConfigParser.parseConnectRequest(args);
        return Maps.mapOf(
                new KeyValue("stage", "preparing"),
                new KeyValue("detail", "Подключаем защищенный маршрут"),
                new KeyValue("requestId", request.requestId),
                new KeyValue("profileId", request.profileId),
                new KeyValue("isProbe", request.isProbe)
        );
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent from now on.
        setIntent(intent);
        handleDeepLink(intent);
    }

    /**
     * Accepts only VIEW intents whose data is either the https link on the one expected host with
     * a path of exactly /connect or /connect/, or the vpnapp scheme with host connect and any
     * path; scheme and host are compared without regard to case.
     */
    public final void handleDeepLink(Intent intent) {
        if (!Objects.equals(intent != null ? intent.getAction() : null, Intent.ACTION_VIEW)) return;
        final Uri data = intent.getData();
        if (data == null) return;
        final boolean https =
                StringUtils.equalsIgnoreCase(data.getScheme(), "https")
                        && StringUtils.equalsIgnoreCase(data.getHost(), "bot.vpn-app.example")
                        && (Objects.equals(data.getPath(), "/connect")
                        || Objects.equals(data.getPath(), "/connect/"));
        final boolean httpless =
                StringUtils.equalsIgnoreCase(data.getScheme(), "vpnapp")
                        && StringUtils.equalsIgnoreCase(data.getHost(), "connect");
        if (!https && !httpless) return;
        // A missing code becomes an empty string, which fails the pattern; whitespace around the
        // code is trimmed before matching.
        final String rawCode = data.getQueryParameter("code");
        final String code =
                rawCode != null
                        ? StringUtils.trim(rawCode).toString()
                        : "";
        if (!CODE_PATTERN.matches(code)) return;
        // The field is read once into a local, so the null check and the call use the same
        // listener.
        final CodeListener listener = codeListener;
        if (listener != null) listener.onCodeReceived(code);
        else pendingCode = code;
    }

    /**
     * Prefers the provider's display name; if the query finds a row, that value is returned even
     * when it is null, as an empty string, and the path is not tried.
     */
    public final String resolveFileName(Uri uri) throws IOException {
        try (Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0 && cursor.moveToFirst()) {
                    String value = cursor.getString(index);
                    return value != null ? value : "";
                }
            }
        }
        // This fallback applies when there is no cursor, no display-name column or no row: it
        // takes the text after the last slash of the last path segment, so a segment like
        // docs/x.conf gives x.conf, and a URI with no path gives an empty string.
        String lastPathSegment = uri.getLastPathSegment();
        if (lastPathSegment != null) {
            int index = StringUtils.lastIndexOf(lastPathSegment, '/');
            if (index >= 0)
                lastPathSegment = lastPathSegment.substring(index + 1);
        }
        return lastPathSegment != null ? lastPathSegment : "";
    }

    /**
     * Hashes the package name, a colon and the platform's android_id, so only the digest is
     * returned; with no id the input is just the package name and a colon.
     */
    public final String readDeviceId() throws IOException, NoSuchAlgorithmException {
        String androidId = Settings.Secure.getString(getContentResolver(), "android_id");
        return hashSha256(getPackageName() + ":" + (androidId == null ? "" : androidId));
    }

    public final NetworkContext resolveController() {
        // Builds a network snapshot for the active network and returns only its context part.
        return VpnConfigParser.resolveNetworkSnapshot(this, VpnPolicy.activeNetwork()).context;
    }

    public final VpnStage readVpnState() {
        Object state;
        try {
            Context applicationContext = getApplicationContext();
            // Any throwable here, including a null state, is turned into a Failure instead of
            // propagating.
            state = BeltevanVpnService.state.get().stage;
        } catch (Throwable e) {
            state = ResultUtils.failure(e);
        }
        // Any failure while reading the stored state falls back to the default state.
        return (VpnStage) (state instanceof Failure ? VpnStage.DISCONNECTED : state);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For a config-file pick, the parked result is cleared before it is answered, so it is
        // answered once and a repeated callback finds null and returns.
        if (requestCode == CONFIG_FILE_REQUEST_CODE) {
            MethodResult result = pendingResult;
            if (result == null) return;
            pendingResult = null;
            if (resultCode != RESULT_OK) {
                // A cancelled pick is answered with null, not with an error.
                result.success(null);
                return;
            }
            Uri uri = data != null ? data.getData() : null;
            if (uri == null) {
                result.error("config_file_missing", "Файл не выбран", null);
                return;
            }
            try {
                String name = resolveFileName(uri);
                // A blank name is replaced by profile.conf and then cut to 200 characters before
                // the extension check, so a longer name whose .conf lies past character 200 is
                // rejected.
                if (StringUtils.isBlank(name)) name = "profile.conf";
                name = StringUtils.take(name, 200);
                Locale locale = Locale.ROOT;
                // The check lowercases with the root locale, so PROFILE.CONF passes whatever the
                // device language is.
                if (!name.toLowerCase(locale).endsWith(".conf")) {
                    result.error("config_file_extension", "Выберите файл с расширением .conf", null);
                    return;
                }
                final String content;
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    if (input == null)
                        throw new IllegalStateException("Android не открыл выбранный файл");
                    InputStreamReader reader = new InputStreamReader(input, Charsets.UTF_8);
                    char[] buffer = new char[8192];
                    StringBuilder builder = new StringBuilder();
                    int read;
                    // Each read of up to 8192 characters is checked before it is appended, and the
                    // limit counts decoded characters, not bytes; at 520000 stored characters a
                    // full read (528192) throws and ends in config_file_read_failed.
                    while ((read = reader.read(buffer)) >= 0) {
                        // Reject files larger than 512 KiB.
                        if (builder.length() + read > 524_288)
                            throw new IllegalArgumentException("Файл .conf слишком большой");
                        builder.append(buffer, 0, read);
                    }
                    content = builder.toString();
                }
                // Content that is only whitespace counts as empty.
                if (StringUtils.isBlank(content)) {
                    result.error("config_file_empty", "Выбранный файл пуст", null);
                    return;
                }
                result.success(Maps.mapOf(
                        new KeyValue("name", name),
                        new KeyValue("content", content)
                ));
            } catch (Throwable e) {
                // Any failure above, including the size limit and a null stream, reaches the
                // caller as config_file_read_failed with its own message, or with a fallback
                // message when it has none.
                String message = e.getMessage();
                result.error("config_file_read_failed", message != null ? message : "Не удалось прочитать файл .conf", null);
            }
            return;
        }
        // For the VPN permission result, the gate is cleared under its lock before anything else,
        // so a denial also frees it for the next connect attempt.
        if (requestCode != VPN_PERMISSION_REQUEST_CODE) return;
        PermissionRequestGate gate = vpnPermissionGate;
        PendingPermissionRequest pending;
        synchronized (gate) {
            pending = (PendingPermissionRequest) gate.pendingRequest;
            gate.pendingRequest = null;
            gate.awaitingResult = false;
        }
        if (pending == null) return;
        final KeyValue payload = pending.payload;
        // The payload pairs the original call arguments with their MethodResult, as stored by
        // startConnection.
        Map args = (Map) payload.first;
        MethodResult result = (MethodResult) payload.second;
        if (resultCode == RESULT_OK) {
            // With consent, the service is started and the caller gets the same preparing map as
            // on the direct path.
            startVpnService(args);
            result.success(buildResultMap(args));
            return;
        }
        result.error("vpn_permission_denied", "Android не дал разрешение на защищенное подключение", null);
    }

    public final void startConnection(Map args, MethodResult result) {
        // VpnService.prepare returns null when consent is already granted; in that case the
        // service is started directly below.
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            VpnRequestContext request = VpnConfigParser.parseConnectRequest(args);
            PermissionRequestGate gate = vpnPermissionGate;
            KeyValue payload = new KeyValue(args, result);
            // Whether the request is reserved is decided inside the lock, but the reply is sent
            // after it, so no MethodResult call happens while the gate is held.
            boolean reserved = false;
            synchronized (gate) {
                // Only one Android permission dialog may be pending at a time.
                if (!gate.awaitingResult) {
                    gate.pendingRequest = new PendingPermissionRequest(request, payload);
                    gate.awaitingResult = true;
                    reserved = true;
                }
            }
            // A second connect while a dialog is pending gets vpn_connect_busy and does not
            // replace the first request.
            if (!reserved) {
                result.error(
                        "vpn_connect_busy",
                        "Дождитесь ответа на запрос разрешения Android.",
                        null
                );
                return;
            }
            try {
                startActivityForResult(intent, VPN_PERMISSION_REQUEST_CODE);
            } catch (Exception e) {
                // If the dialog cannot be launched, the pending request for this id is handed to
                // takePending before the error reply.
                vpnPermissionGate.takePending(request.requestId, false);
                result.error(
                        "vpn_permission_unavailable",
                        "Не удалось открыть запрос разрешения Android.",
                        null
                );
            }
            return;
        }

        // If startVpnService throws, no success is sent and the exception reaches the caller.
        startVpnService(args);
        result.success(buildResultMap(args));
    }

    /**
     * Turns null into an empty string and uses toString for any other value.
     */
    private static String stringOrEmpty(Object value) {
        String text = value != null ? value.toString() : null;
        return text != null ? text : "";
    }

    /**
     * Copies the connect arguments into a CONNECT intent for BeltevanVpnService; missing values
     * default to an empty string, 0 or false, and a serverPort or cacheExpiresAtMillis that is not
     * a Number becomes 0.
     */
    public final void startVpnService(Map args) {
        String email = stringOrEmpty(args.get("email"));
        String deviceId = stringOrEmpty(args.get("deviceId"));
        String apiBaseUrl = stringOrEmpty(args.get("apiBaseUrl"));
        List apiBaseUrls = toStringList(args.get("apiBaseUrls"));
        String apiToken = stringOrEmpty(args.get("apiToken"));
        Object cacheExpiresAt = args.get("cacheExpiresAtMillis");
        long cacheExpiresAtMillis = cacheExpiresAt instanceof Number ? ((Number) cacheExpiresAt).longValue() : 0L;
        String serverId = stringOrEmpty(args.get("serverId"));
        String serverHost = stringOrEmpty(args.get("serverHost"));
        Object port = args.get("serverPort");
        int serverPort = port instanceof Number ? ((Number) port).intValue() : 0;
        String protocol = stringOrEmpty(args.get("protocol"));
        String routeMode = stringOrEmpty(args.get("routeMode"));
        String locationCode = stringOrEmpty(args.get("locationCode"));
        String locationName = stringOrEmpty(args.get("locationName"));
        String profileId = stringOrEmpty(args.get("profileId"));
        String profileName = stringOrEmpty(args.get("profileName"));
        String runtimeConfigPayload = stringOrEmpty(args.get("runtimeConfigPayload"));
        Object probe = args.get("isProbe");
        boolean isProbe = probe instanceof Boolean ? (Boolean) probe : false;
        VpnRequestContext request = VpnConfigParser.createRequest(
                stringOrEmpty(args.get("requestId")),
                profileId,
                isProbe
        );

        Intent intent = new Intent(this, BeltevanVpnService.class);
        intent.setAction("net.beltevan.vpn.action.CONNECT");
        intent.putExtra("email", email);
        intent.putExtra("device_id", deviceId);
        intent.putExtra("api_base_url", apiBaseUrl);
        // The list is copied into a new ArrayList because this extra takes an ArrayList, while
        // toStringList may return EmptyLists.EMPTY.
        intent.putStringArrayListExtra(
                "api_base_urls",
                new ArrayList<>(apiBaseUrls)
        );
        intent.putExtra("api_token", apiToken);
        intent.putExtra("cache_expires_at_millis", cacheExpiresAtMillis);
        intent.putExtra("server_id", serverId);
        intent.putExtra("server_host", serverHost);
        intent.putExtra("server_port", serverPort);
        intent.putExtra("protocol", protocol);
        intent.putExtra("route_mode", routeMode);
        intent.putExtra("location_code", locationCode);
        intent.putExtra("location_name", locationName);
        intent.putExtra("profile_id", profileId);
        intent.putExtra("profile_name", profileName);
        intent.putExtra("runtime_config_payload", runtimeConfigPayload);
        intent.putExtra("is_probe", isProbe);
        intent.putExtra("request_id", request.requestId);
        // The request is put in the shared registry, under the registry's lock, before the service
        // is started.
        PendingRequestRegistry pendingRequests = BeltevanVpnService.pendingRequests;
        synchronized (pendingRequests) {
            pendingRequests.requests.put(request.requestId, request);
        }

        try {
            // From Android O on, the start goes through NotificationHelper; older versions call
            // startService directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.startService(this, intent);
            } else {
                startService(intent);
            }
        } catch (Exception e) {
            // When the start fails, the registry entry is cancelled and the exception is rethrown,
            // so startConnection sends no success.
            BeltevanVpnService.pendingRequests.cancel(
                    stringOrEmpty(args.get("requestId"))
            );
            throw e;
        }
    }

}
