/*
 * Static helpers around the VPN service's shared state: its current instance, the stage snapshot
 * guarded by its state lock, the pending-request registry and the traffic-stats snapshot. Stage
 * changes go through setStage under that lock, and buildStatusMap turns the snapshot and telemetry
 * into the ordered map that buildConfirmation extends with a confirmation result. getVpnStatus,
 * activeNetwork and protectSocket derive live status from the same fields. Endpoint strings are
 * checked as IPv4 or bracketed IPv6 with a port, and a stored site-routing record is parsed and
 * checked. The instance getters lazily build one preference-backed object per process with
 * double-checked locking; buildConfirmation and reapplySettings must run on the main looper.
 */
package app.tunnel;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.net.Network;
import android.os.Build;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import app.checks.Checks;
import app.model.Failure;
import app.model.KeyValue;
import app.platform.channel.PlatformBridge;
import app.result.ResultUtils;
import app.text.Charsets;
import app.text.StringUtils;
import app.util.ArrayUtils;
import app.util.CollectionUtils;
import app.util.EmptyLists;
import app.util.ListUtils;
import app.util.Maps;
import app.vpn.config.VpnConfigParser;
import net.beltevan.routing.SiteRoutingBackend;
import net.beltevan.vpn.BeltevanVpnService;
import requests.PendingRequestRegistry;
import textspan.RequestRegistry;
import kotlin.collections.ArrayDeque;

/**
 * Holds no per-instance state; the instance methods only use the receiver as the monitor for their
 * lazy initialisation.
 */
public final class VpnPolicy {
    /**
     * The getters synchronize on whichever of these two instances they are called through, while
     * the fields they fill are static.
     */
    public static final VpnPolicy instance = new VpnPolicy();
    public static final VpnPolicy altInstance = new VpnPolicy();

    /**
     * Written once inside getRouteCache's locked block; volatile lets the unlocked first read see
     * the fully built registry.
     */
    public static volatile RequestRegistry routeCache;
    public static volatile PlatformBridge siteRoutingHolder;

    /**
     * Maps a failure to user-facing text: a blank message, or one containing a connection or
     * exception marker, becomes a fixed Russian "could not connect, check the internet and try
     * again" message; otherwise the trimmed message is shown as is. For example, "Connection timed
     * out" lowercases to include "timed out" and yields the generic text.
     */
    public static final String describeError(Throwable error) {
        Object guardObj = BeltevanVpnService.stateLock;
        String message = error.getMessage();
        // A null message is treated as empty, so it lands in the blank case and gets the generic
        // text.
        String trimmed = StringUtils.trim(message != null ? message : "").toString();
        // Locale.ROOT keeps the keyword matching independent of the device language, where
        // locale-specific case rules could change letters.
        String lower = trimmed.toLowerCase(Locale.ROOT);
        Checks.checkNotNullExpressionValue(lower, "toLowerCase(...)");
        boolean looksTechnical = StringUtils.contains(lower, "failed to connect")
                || StringUtils.contains(lower, "exception")
                || StringUtils.contains(lower, "timeout")
                || StringUtils.contains(lower, "timed out")
                || StringUtils.contains(lower, "unable to resolve")
                || StringUtils.contains(lower, "host")
                || StringUtils.contains(lower, "api.example")
                || Pattern.compile("").matcher(trimmed).find();
        return (StringUtils.isBlank(trimmed) || looksTechnical)
                ? "Не удалось подключиться. Проверьте интернет и попробуйте еще раз."
                : trimmed;
    }

    /**
     * Hashes the UTF-8 bytes with SHA-256 and joins the first six bytes, each rendered by
     * HexFormatter, with no separator. buildStatusMap compares this value with stored profile
     * hashes, so any change here breaks diagnostics matching.
     */
    public static final String fingerprint(String input) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] raw = digest.digest(input.getBytes(Charsets.UTF_8));
        Checks.checkNotNullExpressionValue(raw, "digest(...)");

        Iterable<Byte> prefix;
        // SHA-256 always yields 32 bytes, so this branch is the one taken; the loop copies raw[0]
        // to raw[5] and stops as soon as six bytes are collected.
        if (6 < raw.length) {
            ArrayList<Byte> partial = new ArrayList<>(6);
            int taken = 0;
            int idx = 0;
            int limit = raw.length;
            while (idx < limit) {
                partial.add(raw[idx]);
                taken++;
                if (taken == 6) break;
                idx++;
            }
            prefix = partial;
        } else if (raw.length == 0) {
            prefix = EmptyLists.EMPTY;
        } else if (raw.length == 1) {
            prefix = ResultUtils.singletonList(raw[0]);
        } else {
            ArrayList<Byte> full = new ArrayList<>(raw.length);
            int idx = 0;
            int limit = raw.length;
            while (idx < limit) {
                full.add(raw[idx]);
                idx++;
            }
            prefix = full;
        }

        return CollectionUtils.joinToString(prefix, "", null, null, new HexFormatter(3), 30);
    }

    /**
     * Replaces the stage and detail as one snapshot under the service's state lock, so readers
     * holding that lock, such as buildConfirmation, never see a stage paired with another update's
     * detail.
     */
    public static final void setStage(VpnStage stage, String detail) {
        Object lock = BeltevanVpnService.stateLock;
        synchronized (lock) {
            BeltevanVpnService.state.set(new VpnSnapshot(stage, detail));
        }
    }

    /**
     * Returns the network of the current session only while the service exists, is not destroyed,
     * has a config, and its stage is not disconnected, disconnecting or error; protectSocket
     * treats null as nothing to protect.
     */
    public static Network activeNetwork() {
        BeltevanVpnService srv = BeltevanVpnService.instance.get();
        if (srv == null || srv.destroyed || srv.currentConfig == null) return null;

        List<VpnStage> busy = ResultUtils.listOf(new VpnStage[]{
                VpnStage.DISCONNECTED, VpnStage.DISCONNECTING, VpnStage.ERROR
        });
        if (busy.contains(BeltevanVpnService.state.get().stage)) return null;

        ConnectionAttempt r = srv.session;
        return r != null ? r.network : null;
    }

    /**
     * Parses the stored site-routing line. Null means nothing is stored and yields default
     * settings with both flags false. Otherwise field 0 must be "site-routing-v1", fields 1 to 4
     * must each be "0" or "1", and anything after field 4 is the excluded-domain list. A malformed
     * line throws IllegalArgumentException, which getSiteRoutingHolder catches and stores as a
     * failure.
     */
    public static SiteRoutingRecord parseSiteRouting(String raw) throws SiteRoutingException {
        if (raw == null) {
            return new SiteRoutingRecord(new SiteRoutingSettings(false, true, EmptyLists.EMPTY), false, false);
        }

        List<String> fields = StringUtils.split(raw, new char[]{}, 6);
        boolean ok = false;
        // At least five fields are needed for the tag and four flags; below 262 fields, at most
        // 256 excluded domains remain after dropping the first five.
        if (5 <= fields.size() && fields.size() < 262) {
            if (Checks.areEqual(fields.get(0), "site-routing-v1")) {
                // Fields 1 to 4 are the flags. A value such as "2" or "true" clears ok and the
                // whole line is rejected.
                List<String> flags = fields.subList(1, 5);
                ok = true;
                if (flags == null || !flags.isEmpty()) {
                    Iterator<String> it = flags.iterator();
                    while (it.hasNext()) {
                        String f = it.next();
                        boolean legal = Checks.areEqual(f, "0") || Checks.areEqual(f, "1");
                        if (!legal) { ok = false; break; }
                    }
                }
            }
        }
        if (!ok) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        Boolean flagA = Checks.areEqual(fields.get(1), "1");
        KeyValue entryA = new KeyValue("enabled", flagA);
        Boolean flagB = Checks.areEqual(fields.get(2), "1");
        KeyValue entryB = new KeyValue("bypassRussianDomains", flagB);
        // Everything after the tag and the four flags becomes the excluded-domain list handed to
        // the domain-rule parser together with the two settings flags.
        List<String> tail = CollectionUtils.drop(fields, 5);
        KeyValue entryC = new KeyValue("excludedDomains", tail);
        Map<String, ? extends Object> combined = Maps.mapOf(entryA, entryB, entryC);
        SiteRoutingSettings settings = VpnConfigParser.parseDomainRules(combined);

        // Field 3 is the stored flag and field 4 the ruleset flag. They are kept beside the
        // settings rather than passed into the parser.
        boolean storedFlag = Checks.areEqual(fields.get(3), "1");
        boolean rulesetFlag = Checks.areEqual(fields.get(4), "1");

        // When the parsed settings are enabled or the ruleset flag is "1", field 3 must be "1";
        // for example flags 0,0,0,1 are rejected because the ruleset is on while the stored flag
        // is 0.
        if (settings.enabled || rulesetFlag) {
            if (!storedFlag) {
                throw new IllegalArgumentException("Failed requirement.");
            }
        }
        return new SiteRoutingRecord(settings, storedFlag, rulesetFlag);
    }

    /**
     * Handles a platform confirmation for a request id on the main thread. It cancels that id, or
     * the active id when none is given, and decides whether the confirmation stands. It stops the
     * tunnel when the active request matches, then returns the status map with "confirmed" and
     * "requestId" added. For example, with active id "r1" and id "r1" and no other pending ids,
     * the VPN is stopped and confirmed is true; with id "r2" while "r1" is active, nothing is
     * stopped and confirmed is false.
     */
    public static LinkedHashMap buildConfirmation(String responseRid) throws NoSuchAlgorithmException {
        boolean mainOnly = Checks.areEqual(Looper.myLooper(), Looper.getMainLooper());
        if (!mainOnly) {
            throw new IllegalStateException("Check failed.");
        }

        BeltevanVpnService srv = BeltevanVpnService.instance.get();
        // Captured before anything is cancelled or stopped, so the reply can still report the
        // active request id afterwards.
        VpnRequestContext activeCtx = null;
        if (srv != null && srv.currentConfig != null) {
            ConnectionRequest cfg = srv.currentConfig;
            activeCtx = new VpnRequestContext(cfg.requestId, cfg.profileId, cfg.isProbe);
        }

        PendingRequestRegistry pQueue = BeltevanVpnService.pendingRequests;
        pQueue.cancel(responseRid);
        if (responseRid == null && activeCtx != null) {
            pQueue.cancel(activeCtx.requestId);
        }

        List<VpnRequestContext> pending;
        // The registry is read under its own monitor, as getVpnStatus does, and copied so the
        // checks below run on a fixed snapshot taken after the cancel calls.
        synchronized (pQueue) {
            Collection vals = pQueue.requests.values();
            Checks.checkNotNullExpressionValue(vals, "<get-values>(...)");
            pending = CollectionUtils.toList(vals);
        }

        // With no id given, any active request counts as the one being confirmed.
        boolean tunnelMatch = activeCtx != null
                && (responseRid == null || activeCtx.requestId.equals(responseRid));

        // Confirmed unless the active or a pending request carries another id.
        boolean noRivals = false;
        // A run-once block so each rule can exit early with break; noRivals stays false unless a
        // branch sets it.
        do {
            if (responseRid == null) {
                noRivals = true;
                break;
            }
            if (activeCtx != null && !activeCtx.requestId.equals(responseRid)) {
                break; // rival
            }
            if (pending.isEmpty()) {
                noRivals = true;
                break;
            }
            boolean found = false;
            Iterator<VpnRequestContext> it = pending.iterator();
            while (it.hasNext()) {
                VpnRequestContext ctx = it.next();
                // One pending entry whose id differs from the confirmed one is enough to mark a
                // rival.
                boolean eq = ctx.requestId.equals(responseRid);
                if (!eq) { found = true; break; }
            }
            if (!found) {
                noRivals = true;
            }
            break;
        } while (false);

        if (tunnelMatch) {
            if (srv != null) {
                // Stops only when the active request is the one being confirmed, passing the
                // service's own start id.
                srv.stopVpn(srv.startId);
            }
        }

        Boolean confirmedBool = Boolean.valueOf(noRivals);
        Object lock = BeltevanVpnService.stateLock;
        LinkedHashMap snapMap;
        // Built under the state lock so the stage and detail read inside match a single setStage
        // update.
        synchronized (lock) {
            snapMap = buildStatusMap();
        }

        KeyValue kv1 = new KeyValue("confirmed", confirmedBool);
        // The reported id falls back to the active request's id, then to an empty string when
        // neither exists.
        String effectiveRid = responseRid != null ? responseRid
                : (activeCtx != null ? activeCtx.requestId : "");
        KeyValue kv2 = new KeyValue("requestId", effectiveRid);
        Map m2 = Maps.mapOf(kv1, kv2);
        // The copy keeps the status map's order; putAll then overwrites its "requestId" entry with
        // the effective id and appends "confirmed".
        LinkedHashMap combined = new LinkedHashMap(snapMap);
        combined.putAll(m2);
        return combined;
    }

    /**
     * Accepts exactly four parts, each one to three ASCII digits with value at most 255 and no
     * leading zero. For example "0" passes, while "01" and "256" are rejected.
     */
    public static boolean isIpv4(String host) {
        List<String> octets = StringUtils.split(host, new char[]{}, 6);
        if (octets.size() != 4) {
            return false;
        }

        boolean reject = false;
        Iterator<String> it = octets.iterator();
        while (true) {
            if (!it.hasNext()) break;
            String part = it.next();
            boolean allDigits = true;
            if (1 <= part.length() && part.length() < 4) {
                for (int i = 0; i < part.length(); i++) {
                    char c = part.charAt(i);
                    // ':' is the character right after '9', so this range is exactly '0' to '9'.
                    if ('0' <= c && c < ':') continue;
                    allDigits = false;
                    break;
                }
                if (allDigits) {
                    // A leading zero is allowed only for the single-character part "0".
                    boolean hasLeadingZero = part.length() != 1 && part.charAt(0) == '0';
                    if (!hasLeadingZero) {
                        Integer num = StringUtils.toIntOrNull(part);
                        // A failed parse maps to 256, which fails the range check and rejects the
                        // part.
                        int val = num != null ? num.intValue() : 256;
                        if (val <= 255) continue;
                    }
                }
            }
            reject = true;
            break;
        }
        return !reject;
    }

    /**
     * Checks a host:port endpoint of 3 to 64 characters with a decimal port from 1 to 65535 and a
     * host that is either a dotted IPv4 address or an IPv6 address in brackets. The last colon
     * splits host from port, so colons inside a bracketed IPv6 host are kept with the host.
     */
    public static boolean isValidEndpoint(String input) {
        Checks.checkNotNullParameter(input, "value");
        int len = input.length();
        if (3 > len || len >= 65) return false;

        int colonAt = StringUtils.lastIndexOf(input, ':');
        // Rejects strings with no colon (-1) and strings whose colon is first, which would leave
        // an empty host.
        if (colonAt < 1) return false;

        String portRaw = input.substring(colonAt + 1);
        Checks.checkNotNullExpressionValue(portRaw, "substring(...)");
        if (portRaw.length() == 0) return false;

        for (int j = 0; j < portRaw.length(); j++) {
            char d = portRaw.charAt(j);
            // Signs, spaces and other characters make the port invalid before any parsing.
            if (!('0' <= d && d < ':')) return false;
        }
        // A digit run too long for an int parses to null and becomes 0, so for example a
        // twelve-digit port is rejected by the range check below.
        Integer portVal = StringUtils.toIntOrNull(portRaw);
        int portNum = portVal != null ? portVal.intValue() : 0;
        if (1 > portNum || portNum >= 65536) return false;

        String host = input.substring(0, colonAt);
        Checks.checkNotNullExpressionValue(host, "substring(...)");
        // A host without both brackets is only accepted as IPv4, so a bare IPv6 host with a port
        // fails.
        boolean bracketed = StringUtils.startsWith(host, '[') && StringUtils.endsWith(host, ']');

        if (!bracketed) {
            return isIpv4(host);
        }

        String v6raw = host.substring(1, host.length() - 1);
        Checks.checkNotNullExpressionValue(v6raw, "substring(...)");
        if (v6raw.length() == 0) return false;

        for (int k = 0; k < v6raw.length(); k++) {
            char ch = v6raw.charAt(k);
            // Only hex digits, colons and dots may appear, so zone suffixes and other text are
            // rejected here.
            if (!StringUtils.containsChar("0123456789abcdefABCDEF:.", ch)) return false;
        }

        List<String> pieces;
        String dbl = "::";
        pieces = StringUtils.splitBy(v6raw, dbl, 0);

        // Two or more "::" markers give more than two pieces, which is never a valid address.
        if (pieces.size() > 2) return false;
        List<String> segments = new ArrayList<>();
        for (String chunk : pieces) {
            if (chunk.length() == 0) {
                CollectionUtils.addAll(segments, EmptyLists.EMPTY);
            } else {
                CollectionUtils.addAll(segments, StringUtils.split(chunk, new char[]{}, 6));
            }
        }

        int idx = 0;
        int slotCount = 0;
        Iterator<String> segIt = segments.iterator();

        walk:
        while (segIt.hasNext()) {
            String seg = segIt.next();
            boolean hasDot = StringUtils.containsChar(seg, '.');
            if (!hasDot) {
                // Each plain group must be one to four hex digits and fills one 16-bit slot; an
                // empty group, as left by a stray single colon, is rejected.
                if (1 > seg.length() || seg.length() >= 5) return false;
                for (int n = 0; n < seg.length(); n++) {
                    char hc = seg.charAt(n);
                    if (!StringUtils.containsChar("0123456789abcdefABCDEF", hc)) return false;
                }
                slotCount++;
            } else {
                // An embedded IPv4 tail takes two 16-bit slots.
                boolean atTail = idx == segments.size() - 1;
                if (!atTail || !isIpv4(seg)) return false;
                slotCount += 2;
                break walk;
            }
            idx++;
        }

        // With "::" the written groups must leave room for at least one compressed zero group, so
        // fewer than 8 slots. Without it all 8 must be written, for example six hex groups plus an
        // IPv4 tail is 6 + 2 = 8.
        boolean halfForm = pieces.size() == 2;
        if (halfForm) {
            return slotCount < 8;
        }
        return slotCount == 8;
    }

    /**
     * Exempts a socket from the tunnel by passing a duplicate of its descriptor to the service's
     * protect. With no service or no active network it returns true because there is no tunnel to
     * escape. Any failure during dup, protect or close yields false.
     */
    public static boolean protectSocket(FileDescriptor fd) {
        BeltevanVpnService srv = BeltevanVpnService.instance.get();
        if (srv == null) return true;
        if (activeNetwork() == null) return true;

        Object outcome;
        try {
            // Works on a duplicate so that closing it afterwards leaves the caller's descriptor
            // open.
            ParcelFileDescriptor pfd = ParcelFileDescriptor.dup(fd);
            boolean protectedOk;
            try {
                protectedOk = srv.protect(pfd.getFd());
            } catch (Throwable err) {
                try {
                    throw err;
                } catch (Throwable rethrown) {
                    // On a failing protect the duplicate is closed with the original error kept,
                    // then the error reaches the outer catch and becomes false.
                    ResultUtils.closeSuppressed(pfd, err);
                    throw rethrown;
                }
            }
            pfd.close();
            outcome = Boolean.valueOf(protectedOk);
        } catch (Throwable t) {
            outcome = ResultUtils.failure(t);
        }

        if (outcome instanceof Failure) outcome = Boolean.FALSE;
        return ((Boolean) outcome).booleanValue();
    }

    /**
     * Re-applies settings to a live, non-probe session on the main thread and returns true once a
     * restart or a network wait has been triggered. It returns false when the service is missing
     * or destroyed, has no config, runs a probe, or getVpnStatus does not report it as active.
     */
    public static boolean reapplySettings() {
        boolean mainThread = Checks.areEqual(Looper.myLooper(), Looper.getMainLooper());
        if (!mainThread) {
            throw new IllegalStateException("Check failed.");
        }

        BeltevanVpnService srv = BeltevanVpnService.instance.get();
        boolean ready = srv != null
                && srv.currentConfig != null
                && !srv.destroyed
                && !srv.currentConfig.isProbe
                && getVpnStatus().vpnActive;

        if (!ready) return false;

        // When the selector finds no usable network the service waits for one; otherwise the
        // worker restarts on it with the current config and a Russian "applying app settings"
        // detail.
        Network target = (Network) srv.networkSelector.select(srv.collectNetworks());
        if (target == null) {
            srv.waitForNetwork();
        } else {
            srv.startVpnWorker(srv.currentConfig, target, "Применяем настройки приложений");
        }
        return true;
    }

    /**
     * Derives three values from the service and snapshot. manualBusy is true when any request is
     * pending, a probe config is running, or the stage is preparing, bootstrap, routing or
     * disconnecting. vpnActive needs a session whose engine runs and a connected or ready stage.
     * The lockdown flag is nullable.
     */
    public static AppRoutingRuntime getVpnStatus() {
        BeltevanVpnService srv = BeltevanVpnService.instance.get();
        VpnSnapshot snap = BeltevanVpnService.state.get();

        boolean hasPending;
        PendingRequestRegistry registry = BeltevanVpnService.pendingRequests;
        synchronized (registry) {
            // Read under the registry's monitor, the same one buildConfirmation uses for its
            // snapshot.
            hasPending = !((LinkedHashMap<?, ?>) registry.requests).isEmpty();
        }

        boolean manualBusy = !hasPending ? false : true;
        if (!manualBusy) {
            boolean probeInFlight = srv != null
                    && srv.currentConfig != null
                    && srv.currentConfig.isProbe;
            if (probeInFlight) {
                manualBusy = true;
            } else {
                List<VpnStage> transitional = ResultUtils.listOf(new VpnStage[]{
                        VpnStage.PREPARING,
                        VpnStage.BOOTSTRAP,
                        VpnStage.ROUTING,
                        VpnStage.DISCONNECTING
                });
                manualBusy = transitional.contains(snap.stage);
            }
        }

        boolean linkUp = false;
        if (srv != null && srv.session != null) {
            boolean engineReady = srv.session.engine.running;
            linkUp = engineReady
                    && (ResultUtils.listOf(new VpnStage[]{VpnStage.CONNECTED, VpnStage.READY})
                            .contains(snap.stage));
        }

        Boolean lockdownFlag = null;
        // The lockdown query is only made on API 29 and up; on older versions, without a service,
        // or when the call throws, the flag stays null.
        if (Build.VERSION.SDK_INT >= 29) {
            Boolean result = null;
            if (srv != null) {
                Object raw;
                try {
                    raw = srv.isLockdownEnabled();
                } catch (Throwable t) {
                    raw = ResultUtils.failure(t);
                }
                result = (Boolean) (raw instanceof Failure ? null : raw);
            }
            lockdownFlag = result;
        }

        return new AppRoutingRuntime(linkUp, manualBusy, lockdownFlag);
    }

    /**
     * Returns false when loading the native library or asking the backend for support throws
     * anything, including link errors, so callers never see an exception.
     */
    public static boolean isBackendSupported() {
        Object outcome;
        try {
            System.loadLibrary("");
            outcome = SiteRoutingBackend.isSupported();
        } catch (Throwable t) {
            outcome = ResultUtils.failure(t);
        }
        if (outcome instanceof Failure) outcome = Boolean.FALSE;
        return ((Boolean) outcome).booleanValue();
    }

    /**
     * Builds the ordered status map: stage label and detail, request context fields with empty or
     * false defaults, and telemetry with numbers turned into strings; packet counts are always
     * "0". For a non-probe request in the error stage it adds a "diagnostics" map from the latest
     * matching finished attempt. buildConfirmation calls it under the state lock.
     */
    public static LinkedHashMap buildStatusMap() throws NoSuchAlgorithmException {
        VpnSnapshot snap = BeltevanVpnService.state.get();
        TunnelTelemetry tel = BeltevanVpnService.statsSnapshot.get();
        VpnRequestContext ctxRef = tel.requestContext;

        KeyValue kv1 = new KeyValue("stage", snap.stage.label);
        KeyValue kv2 = new KeyValue("detail", snap.detail);

        String pid = ctxRef != null ? ctxRef.profileId : null;
        KeyValue kv3 = new KeyValue("profileId", pid != null ? pid : "");
        String rid = ctxRef != null ? ctxRef.requestId : null;
        KeyValue kv4 = new KeyValue("requestId", rid != null ? rid : "");
        Boolean isProbe = ctxRef != null ? Boolean.valueOf(ctxRef.isProbe) : Boolean.FALSE;
        KeyValue kv5 = new KeyValue("isProbe", isProbe);

        KeyValue kv6 = new KeyValue("sessionId", tel.sessionId);
        KeyValue kv7 = new KeyValue("rxBytes", String.valueOf(tel.rxBytes));
        KeyValue kv8 = new KeyValue("txBytes", String.valueOf(tel.txBytes));
        KeyValue kv9 = new KeyValue("rxPackets", String.valueOf(0L));
        KeyValue kv10 = new KeyValue("txPackets", String.valueOf(0L));
        KeyValue kv11 = new KeyValue("transportReady", String.valueOf(tel.transportReady));
        KeyValue kv12 = new KeyValue("lastHandshakeAtMillis", String.valueOf(tel.lastHandshakeAtMillis));
        KeyValue kv13 = new KeyValue("probeLatencyMs", String.valueOf(tel.probeLatencyMs));
        KeyValue kv14 = new KeyValue("probeMeasuredAtMillis", tel.probeMeasuredAtMillis);
        KeyValue kv15 = new KeyValue("networkIdentity", tel.networkIdentity);
        KeyValue kv16 = new KeyValue("networkTransport", tel.networkTransport);

        KeyValue[] flat = {
                kv1, kv2, kv3, kv4, kv5, kv6, kv7, kv8,
                kv9, kv10, kv11, kv12, kv13, kv14, kv15, kv16
        };

        // Sized for the sixteen entries, and insertion order keeps the keys in the order listed
        // above.
        LinkedHashMap snapshotBase = new LinkedHashMap(Maps.mapCapacity(16));
        Maps.putAll(snapshotBase, flat);
        BeltevanVpnService srv = BeltevanVpnService.instance.get();

        boolean needsDiag = snap.stage == VpnStage.ERROR
                && ctxRef != null
                && !ctxRef.isProbe
                && srv != null;

        if (needsDiag) {
            ConnectionTracker tracker = srv.sessionLog;
            String wantRid = ctxRef.requestId;
            String wantProfile = ctxRef.profileId;
            // The generation is read once, so only attempts from the service's current generation
            // can match.
            int wantGen = srv.generation.get();
            Map diagPayload;

            synchronized (tracker) {
                ArrayDeque timeline = tracker.sessions;
                // Starting the iterator at the end walks the timeline from newest to oldest, so
                // the first hit is the latest attempt.
                ListIterator li = timeline.listIterator(timeline.size());
                ConnectionRecord match = null;
                // Latest finished attempt of this request, profile and generation.
                while (li.hasPrevious()) {
                    Object prev = li.previous();
                    ConnectionRecord ca = (ConnectionRecord) prev;
                    boolean matchRid = Checks.areEqual(ca.requestId, wantRid);
                    // The stored profile hash is compared with fingerprint of the context's
                    // profile id, so both must come from the same six-byte SHA-256 form.
                    boolean matchProfile = matchRid && Checks.areEqual(ca.profileHash, fingerprint(wantProfile));
                    boolean matchGen = matchProfile && ca.ticket.generation == wantGen;
                    boolean sealed = matchGen && ca.finished;
                    // Requiring a reason keeps reasonCode below from dereferencing null.
                    boolean hasReason = sealed && ca.reason != null;
                    if (matchRid && matchProfile && matchGen && sealed && hasReason) {
                        match = ca;
                        break;
                    }
                }

                if (match == null) {
                    diagPayload = null;
                } else {
                    KeyValue d1 = new KeyValue("schemaVersion", 1);
                    KeyValue d2 = new KeyValue("", match.ticket.requestId);
                    KeyValue d3 = new KeyValue("versionName", match.versionName);
                    KeyValue d4 = new KeyValue("versionCode", match.versionCode);
                    KeyValue d5 = new KeyValue("startedAtUtc", match.startedAtUtc);
                    KeyValue d6 = new KeyValue("profileHash", match.profileHash);
                    KeyValue d7 = new KeyValue("generation", match.ticket.generation);
                    KeyValue d8 = new KeyValue("endpointCount", match.endpointCount);
                    KeyValue d9 = new KeyValue("endpoints", CollectionUtils.toList(match.endpoints));
                    KeyValue d10 = new KeyValue("networkKind", match.networkKind);
                    KeyValue d11 = new KeyValue("networkValidated", match.networkValidated);
                    KeyValue d12 = new KeyValue("ipv4", match.ipv4.toMap());
                    KeyValue d13 = new KeyValue("ipv6", match.ipv6.toMap());
                    KeyValue d14 = new KeyValue("stage", match.stage.label);
                    String code = match.reason.code;
                    KeyValue d15 = new KeyValue("reasonCode", code);
                    KeyValue d16 = new KeyValue("elapsedMs", match.finishedElapsedMs);
                    KeyValue d17 = new KeyValue("handshakeObserved", match.handshakeObserved);

                    Iterable src = match.milestones;
                    // Each milestone becomes a small map of stage label and elapsed time, kept in
                    // the attempt's own order.
                    ArrayList mapped = new ArrayList(ListUtils.collectionSizeOrDefault(src));
                    Iterator srcIt = src.iterator();
                    while (srcIt.hasNext()) {
                        Milestone seg = (Milestone) srcIt.next();
                        KeyValue s1 = new KeyValue("stage", seg.stage.label);
                        KeyValue s2 = new KeyValue("elapsedMs", seg.elapsedMs);
                        mapped.add(Maps.mapOf(s1, s2));
                    }
                    KeyValue d18 = new KeyValue("milestones", mapped);

                    diagPayload = Maps.mapOf(
                            d1, d2, d3, d4, d5, d6, d7, d8, d9,
                            d10, d11, d12, d13, d14, d15, d16, d17, d18
                    );
                }
            }

            if (diagPayload != null) {
                // The key exists only when an attempt matched; with no match the map stays at its
                // sixteen base entries.
                snapshotBase.put("diagnostics", diagPayload);
                return snapshotBase;
            }
        }
        return snapshotBase;
    }

    /**
     * Lazily builds one registry over the app-routing preferences, using double-checked locking on
     * the static volatile field. It uses the application context so the registry does not keep the
     * passed context alive.
     */
    public RequestRegistry getRouteCache(ContextWrapper context) {
        Checks.checkNotNullParameter(context, "context");
        RequestRegistry existing = routeCache;
        if (existing == null) {
            synchronized (this) {
                RequestRegistry current = routeCache;
                if (current == null) {
                    Context appCtx = context.getApplicationContext();
                    SharedPreferences prefs = appCtx.getSharedPreferences("beltevan_app_routing", Context.MODE_PRIVATE);
                    SettingsSource src = new SettingsSource(prefs, 0);
                    SettingsWriter wrt = new SettingsWriter(prefs, 0);
                    current = new RequestRegistry(src, wrt);
                    routeCache = current;
                }
                return current;
            }
        }
        return existing;
    }

    /**
     * Lazily builds the site-routing holder with the same double-checked locking. It stores the
     * writer, and reads and parses the stored line once. A read or parse error is kept as a
     * failure in secondary, and storage is then null, so a corrupt stored value never makes this
     * getter throw.
     */
    public PlatformBridge getSiteRoutingHolder(ContextWrapper context) {
        Checks.checkNotNullParameter(context, "context");
        PlatformBridge existing = siteRoutingHolder;
        if (existing == null) {
            synchronized (this) {
                PlatformBridge current = siteRoutingHolder;
                if (current == null) {
                    Context appCtx = context.getApplicationContext();
                    SharedPreferences prefs = appCtx.getSharedPreferences("beltevan_site_routing", Context.MODE_PRIVATE);
                    SettingsSource src = new SettingsSource(prefs, 1);
                    SettingsWriter wrt = new SettingsWriter(prefs, 1);

                    current = new PlatformBridge();
                    current.primary = wrt;

                    Object outcome;
                    Object raw;
                    try {
                        raw = src.get();
                        outcome = parseSiteRouting((String) raw);
                    } catch (Throwable t) {
                        outcome = ResultUtils.failure(t);
                    }
                    current.secondary = outcome;

                    // storage gets the parsed record or null, while secondary keeps the raw
                    // outcome, including any failure, for later inspection.
                    if (outcome instanceof Failure) outcome = null;
                    current.storage = (SiteRoutingRecord) outcome;

                    siteRoutingHolder = current;
                }
                return current;
            }
        }
        return existing;
    }

    /**
     * Lazily creates the shared profile store held in PresenceManager.instance, with the same
     * double-checked locking but with the context passed in as given.
     */
    public PresenceManager getProfileStore(Context context) {
        Checks.checkNotNullParameter(context, "context");
        PresenceManager repo = PresenceManager.instance;
        if (repo == null) {
            synchronized (this) {
                PresenceManager locked = PresenceManager.instance;
                if (locked == null) {
                    locked = new PresenceManager(context);
                    PresenceManager.instance = locked;
                }
                return locked;
            }
        }
        return repo;
    }
}
