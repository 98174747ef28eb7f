/*
 * Reports to a presence endpoint whether the tunnel is connected and which profile is in use. The
 * constructor opens two private preference files and builds a sequence counter and a store bridge
 * from them. It then runs a load task immediately and every 30 seconds on a single-thread
 * scheduler. `updateState` queues another task only when the connection state changes.
 * `refreshPresence` posts through `postPresence` and records whether a retry is needed.
 */
package app.tunnel;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Network;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import app.platform.channel.PlatformBridge;
import app.vpn.config.VpnConfigParser;
import textspan.MethodCall;
import textspan.SpannedText;
import app.checks.Checks;
import app.model.KeyValue;
import app.result.ResultUtils;
import app.text.Charsets;
import app.util.ArrayUtils;
import app.util.Maps;
import functions.Supplier;

public final class PresenceManager {
    public static final VpnPolicy lock = new VpnPolicy();
    /**
     * Volatile, so a write on one thread is visible to readers on other threads.
     */
    public static volatile PresenceManager instance;
    public final Context appContext;
    public final SharedPreferences prefs;
    public final MethodCall sequences;
    public final PlatformBridge store;
    public final PresenceState holder;
    public final ScheduledExecutorService scheduler;
    /**
     * This is a separate single-thread executor handed to each HTTP call, so deadline work does
     * not queue behind tasks on `scheduler`.
     */
    public final ScheduledExecutorService deadlineScheduler;
    /**
     * It starts as an empty profile with both flags false, so the first differing `updateState`
     * queues a task.
     */
    public final AtomicReference<ConnectionState> pendingState;
    /**
     * Set when a post fails. It is cleared on success and on an authorization rejection.
     */
    public boolean retryPending;

    public PresenceManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(3));
        this.deadlineScheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(4));
        this.prefs = this.appContext.getSharedPreferences("awg2_presence_sequences", Context.MODE_PRIVATE);
        // The counter reads through `PrefReadOrConnect` mode 0 and writes through `LongPrefWriter`
        // mode 2, both bound to this manager.
        this.sequences = new MethodCall(new PrefReadOrConnect(0, this), new LongPrefWriter(2, this), 19, false);
        this.pendingState = new AtomicReference(new ConnectionState("", false, false));
        PlatformBridge platformBridge = new PlatformBridge();
        platformBridge.primary = this.appContext.getSharedPreferences("beltevan_presence_store", Context.MODE_PRIVATE);
        // Bridge key bytes come from the package name plus a fixed suffix, encoded as UTF-8.
        String keySource = this.appContext.getPackageName() + ":awg2-presence:v1";
        Charset charset = Charsets.UTF_8;
        byte[] bytes = keySource.getBytes(charset);
        platformBridge.secondary = bytes;
        platformBridge.storage = new SpannedText(new MultiTask(1, platformBridge), new ConfigCipher(platformBridge, 0), new ConfigCipher(platformBridge, 1), new ConfigCipher(platformBridge, 2));
        this.store = platformBridge;
        this.holder = new PresenceState();
        this.scheduler.execute(new ConfigLoadTask(this, 0));
        // With a fixed delay, the 30 seconds count from the end of each run, so runs never
        // overlap.
        this.scheduler.scheduleWithFixedDelay(new ConfigLoadTask(this, 1), 30L, 30L, TimeUnit.SECONDS);
    }

    public final void updateState(String profileId, boolean connected, boolean active) {
        ConnectionState connectionState = new ConnectionState(profileId, connected, active);
        // `getAndSet` swaps atomically, so each caller compares against exactly the state it
        // replaced. For example, two calls with ("p1", true, true) queue only one task.
        boolean unchanged = Checks.areEqual(this.pendingState.getAndSet(connectionState), connectionState);
        if (unchanged) {
            return;
        }
        int mode = 2;
        ConfigLoadTask configLoadTask = new ConfigLoadTask(this, mode);
        this.scheduler.execute(configLoadTask);
    }

    public final void refreshPresence() {
        PresenceState presenceState = this.holder;
        PlatformBridge platformBridge = presenceState.store;
        // With no store there is nothing to post, and `retryPending` keeps its previous value.
        if (platformBridge == null) {
            return;
        }
        PresenceTask publication = new PresenceTask(0, this, PresenceManager.class, "payload", "payload()Lnet/beltevan/vpn/Awg2PresencePayload;", 0, 0, 0);
        boolean posted = postPresence(platformBridge, publication);
        // An authorization rejection returns true, so it does not mark a retry.
        this.retryPending = !posted;
    }

    public final boolean postPresence(PlatformBridge platformBridge, Supplier payloadSupplier) {
        PresenceState presenceState = this.holder;
        MethodCall methodCall = this.sequences;
        try {
            // The counter is keyed by the hex SHA-256 of the token's UTF-8 bytes, so each token
            // keeps its own sequence.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            String token = (String) platformBridge.secondary;
            Charset charset = Charsets.UTF_8;
            byte[] bytes = token.getBytes(charset);
            byte[] digest = messageDigest.digest(bytes);
            String tokenHash = ArrayUtils.joinToString(digest, new HexFormatter(2));
            // A second attempt is made only when the server reports a sequence at least as new as ours.
            for (int attempt = 0; attempt < 2; attempt++) {
                // Each attempt takes a fresh sequence, so a second try never reuses the first
                // one's number.
                long sequence = methodCall.nextSequence(tokenHash);
                Awg2PresencePayload awg2PresencePayload = (Awg2PresencePayload) payloadSupplier.get();
                JSONObject body = new JSONObject().put("sequence", sequence).put("connected", awg2PresencePayload.connected);
                KeyValue[] requestFields = new KeyValue[5];
                Object profileId = awg2PresencePayload.profileId;
                // JSONObject drops a key whose value is null, so `JSONObject.NULL` keeps
                // `profile_id` present as an explicit JSON null.
                if (profileId == null) {
                    profileId = JSONObject.NULL;
                }
                requestFields[0] = new KeyValue("method", "POST");
                requestFields[1] = new KeyValue("url", "https://app.vpnservice.example/api/awg2/presence");
                requestFields[2] = new KeyValue("bearer", (String) platformBridge.primary);
                requestFields[3] = new KeyValue("body", body.put("profile_id", profileId).toString());
                requestFields[4] = new KeyValue("readTimeoutMs", 2000);
                Awg2ControlRequest request = VpnConfigParser.parseHttpRequest(Maps.mapOf(requestFields));
                Context context = this.appContext;
                Network network = VpnConfigParser.selectBestNetwork(context);
                Object companion = MethodCall.Companion;
                PrefReadOrConnect prefReadOrConnect = new PrefReadOrConnect(1, network);
                ScheduledExecutorService scheduledExecutorService = this.deadlineScheduler;
                // A new MethodCall is built for each attempt, bound to the network chosen just
                // before it and to the deadline executor.
                Awg2ControlResponse response = new MethodCall(prefReadOrConnect, scheduledExecutorService).execute(request);
                int statusCode = response.statusCode;
                if (statusCode == 401 || statusCode == 403) {
                    // The store is cleared only if the rejected bridge is still the current one. A
                    // failure to persist the clearing is swallowed, and the in-memory reference is
                    // dropped anyway.
                    if (presenceState.store == platformBridge) {
                        try {
                            this.store.save(null);
                        } catch (Throwable error) {
                            ResultUtils.failure(error);
                        }
                        presenceState.store = null;
                        this.retryPending = false;
                    }
                    return true;
                }
                // Any other non-2xx status counts as a failed post, which sets `retryPending` in
                // `refreshPresence`.
                if (200 > statusCode || statusCode >= 300) {
                    return false;
                }
                JSONObject responseJson = new JSONObject(response.body);
                // A missing field yields -1, which fails the range check below, so nothing is
                // stored.
                long latestSequence = responseJson.optLong("latest_sequence", -1L);
                // A newer server sequence must be stored locally before continuing.
                if (1 <= latestSequence && latestSequence < Long.MAX_VALUE && latestSequence > ((Number) ((PrefReadOrConnect) methodCall.sequenceReader).accept(tokenHash)).longValue() && !((Boolean) ((LongPrefWriter) methodCall.sequenceWriter).invoke(tokenHash, Long.valueOf(latestSequence))).booleanValue()) {
                    throw new IllegalStateException("Check failed.");
                }
                if (!responseJson.optBoolean("success", false) || !responseJson.optBoolean("accepted", false)) {
                    // For example, if attempt 0 sent 12 and the server reports 12 or more, attempt
                    // 1 runs. If the server reports 5, the loop stops and the method returns
                    // false.
                    if (attempt != 0 || latestSequence < sequence) {
                        break;
                    }
                } else {
                    return true;
                }
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }
}
