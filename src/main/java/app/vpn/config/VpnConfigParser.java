/*
 * Each parser takes the loosely typed maps and lists of a channel call, checks the type, presence
 * and length of every field, and builds a request or settings object, or throws:
 * IllegalArgumentException for plain argument faults, TunnelException or SiteRoutingException
 * carrying a code and a user-facing message for routing input. The private text and map helpers
 * hold the shared checks. resolveNetworkSnapshot feeds selectBestNetwork, and awaitInteger wraps
 * one bounded connection attempt between two liveness checks.
 */
package app.vpn.config;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import app.platform.channel.PlatformBridge;
import app.tunnel.AppRoutingPackage;
import app.tunnel.AppRoutingSettings;
import app.tunnel.Awg2ControlRequest;
import app.tunnel.EndpointPingProfile;
import app.tunnel.EndpointPingRequest;
import app.tunnel.NetworkContext;
import app.tunnel.PhysicalNetworkSelection;
import app.tunnel.SiteRoutingDomain;
import app.tunnel.SiteRoutingException;
import app.tunnel.SiteRoutingSettings;
import app.tunnel.TunnelException;
import app.tunnel.VpnRequestContext;
import function.Consumer;
import functions.Supplier;
import kotlin.jvm.functions.Function2;

/**
 * Checks and converts what the Dart side and the stores hand over; the network helpers pick the
 * physical network the app's own traffic uses.
 */
public final class VpnConfigParser {
    public static final int MAX_CONFIG_CHARS = 524_288;
    public static final int MAX_ROUTED_PACKAGES = 512;
    public static final int MAX_SITE_DOMAINS = 256;
    public static final int MAX_PRESENCE_PROFILES = 4096;
    public static final int MAX_PING_PROFILES = 64;

    /**
     * Accepts only a String that is non-empty and at most maxLength long after trimming, and
     * returns it trimmed; e.g. " p1 " gives "p1", while "   " or a non-String throws.
     */
    private static String text(Object value, int maxLength) {
        if (!(value instanceof String)) throw new IllegalArgumentException("Failed requirement.");
        String text = ((String) value).trim();
        if (text.isEmpty() || text.length() > maxLength) throw new IllegalArgumentException("Failed requirement.");
        return text;
    }

    private static Map map(Object value) {
        if (!(value instanceof Map)) throw new IllegalArgumentException("Failed requirement.");
        return (Map) value;
    }

    public static VpnRequestContext createRequest(String requestId, String profileId, boolean isProbe) {
        // A null or blank id is replaced by a random UUID; any other id is trimmed.
        String id = requestId == null || requestId.trim().isEmpty() ? UUID.randomUUID().toString() : requestId.trim();
        return new VpnRequestContext(id, profileId, isProbe);
    }

    public static VpnRequestContext parseConnectRequest(Map args) {
        Object requestId = args.get("requestId");
        Object isProbe = args.get("isProbe");
        // An absent isProbe reads as false; a present one must be a Boolean.
        if (isProbe != null && !(isProbe instanceof Boolean)) throw new IllegalArgumentException("Failed requirement.");
        // A present requestId must pass the 128-character text check; profileId is required.
        return createRequest(requestId == null ? null : text(requestId, 128), text(args.get("profileId"), 128), Boolean.TRUE.equals(isProbe));
    }

    public static String readConfigText(Object value) {
        // Unlike text, this does no trimming and lets an empty string pass; only the type and
        // MAX_CONFIG_CHARS are checked.
        if (!(value instanceof String) || ((String) value).length() > MAX_CONFIG_CHARS) throw new IllegalArgumentException("Failed requirement.");
        return (String) value;
    }

    public static AppRoutingSettings parseRoutingConfig(Object value) throws TunnelException {
        // A non-Map value leaves both fields null and so fails with routing_invalid below.
        Object enabled = value instanceof Map ? ((Map) value).get("enabled") : null;
        Object packages = value instanceof Map ? ((Map) value).get("excludedPackages") : null;
        if (!(enabled instanceof Boolean) || !(packages instanceof List) || ((List) packages).size() > MAX_ROUTED_PACKAGES) {
            throw new TunnelException("routing_invalid", "Не удалось прочитать настройки приложений.");
        }
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (Object name : (List) packages) {
            if (!(name instanceof String) || ((String) name).length() > 255 || !AppRoutingSettings.packageNamePattern.matches((String) name)) {
                throw new TunnelException("routing_invalid_package", "Недопустимое имя приложения.");
            }
            // Repeats are dropped in first-seen order, e.g. [a, b, a] becomes [a, b]; the cap
            // above counted the raw list.
            names.add((String) name);
        }
        return new AppRoutingSettings((Boolean) enabled, new ArrayList<>(names));
    }

    public static List<String> filterPackages(AppRoutingSettings settings, int selfUid, Consumer lookup) {
        ArrayList<String> excluded = new ArrayList<>();
        if (!settings.enabled) return excluded;
        for (Object name : settings.excludedPackages) {
            AppRoutingPackage routingPackage = (AppRoutingPackage) lookup.accept(name);
            // Names the lookup maps to null are skipped; the rest stay only when needsExclusion
            // holds for selfUid.
            if (routingPackage != null && routingPackage.needsExclusion(selfUid)) excluded.add((String) name);
        }
        return excluded;
    }

    public static Throwable siteRoutingError() {
        return new SiteRoutingException("site_routing_invalid_domain", "Введите корректный домен, например example.com.");
    }

    // Lower-cases the input, takes the host of a pasted address and checks each label; gives the
    // ASCII (punycode) form and the Unicode form for display.
    public static SiteRoutingDomain parseDomain(String input) throws SiteRoutingException {
        String host = SiteRoutingDomain.DOT_SEPARATORS.replace(input.trim().toLowerCase(Locale.ROOT), ".");
        int scheme = host.indexOf("://");
        if (scheme >= 0) host = host.substring(scheme + 3);
        for (char end : new char[]{'/', '?', '#', ':'}) {
            if (host.indexOf(end) >= 0) host = host.substring(0, host.indexOf(end));
        }
        if (host.startsWith("*.")) host = host.substring(2);
        if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        String ascii;
        try {
            // IDN throws IllegalArgumentException for labels that break the STD3 host rules; that
            // becomes the invalid-domain error.
            ascii = IDN.toASCII(host, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException e) {
            throw (SiteRoutingException) siteRoutingError();
        }
        // The -1 limit keeps empty labels, e.g. from "a..b", so they still reach the label check.
        String[] labels = ascii.split("\\.", -1);
        String tld = labels[labels.length - 1];
        // A name needs at least two labels, so a bare "localhost" fails, and at most 253
        // characters; the last label must match TLD_PATTERN or be punycode starting with "xn--",
        // and every label must match LABEL_PATTERN.
        boolean valid = labels.length >= 2 && ascii.length() <= 253
                && (SiteRoutingDomain.TLD_PATTERN.matches(tld) || tld.startsWith("xn--"));
        for (String label : labels) valid &= SiteRoutingDomain.LABEL_PATTERN.matches(label);
        if (!valid) throw (SiteRoutingException) siteRoutingError();
        return new SiteRoutingDomain(ascii, IDN.toUnicode(ascii));
    }

    public static SiteRoutingSettings parseDomainRules(Object value) throws SiteRoutingException {
        Object enabled = value instanceof Map ? ((Map) value).get("enabled") : null;
        Object bypass = value instanceof Map ? ((Map) value).get("bypassRussianDomains") : null;
        Object domains = value instanceof Map ? ((Map) value).get("excludedDomains") : null;
        if (!(enabled instanceof Boolean) || !(bypass instanceof Boolean) || !(domains instanceof List)) {
            throw (SiteRoutingException) siteRoutingError();
        }
        LinkedHashSet<String> ascii = new LinkedHashSet<>();
        for (Object domain : (List) domains) {
            if (!(domain instanceof String)) throw (SiteRoutingException) siteRoutingError();
            ascii.add(parseDomain((String) domain).ascii);
        }
        // The cap counts distinct normalized names, so it is checked only after parsing.
        if (ascii.size() > MAX_SITE_DOMAINS) {
            throw new SiteRoutingException("site_routing_too_many", "Можно исключить не больше " + MAX_SITE_DOMAINS + " сайтов.");
        }
        return new SiteRoutingSettings((Boolean) enabled, (Boolean) bypass, new ArrayList<>(ascii));
    }

    // The presence session: {deviceToken, deviceId, profiles: {profileId: presetId}}, as a
    // PlatformBridge holding token, id and the map.
    public static PlatformBridge parsePresenceConfig(Object value) {
        Map args = map(value);
        Map profiles = map(args.get("profiles"));
        // The map is counted before any entry is read; keys and values must pass the 256-character
        // text check, and keys that trim alike keep the later value.
        if (profiles.size() > MAX_PRESENCE_PROFILES) throw new IllegalArgumentException("Failed requirement.");
        LinkedHashMap<String, String> presets = new LinkedHashMap<>();
        for (Object entry : profiles.entrySet()) {
            Map.Entry pair = (Map.Entry) entry;
            presets.put(text(pair.getKey(), 256), text(pair.getValue(), 256));
        }
        return new PlatformBridge(text(args.get("deviceToken"), 4096), text(args.get("deviceId"), 256), presets);
    }

    public static Awg2ControlRequest parseHttpRequest(Object value) throws MalformedURLException {
        Map args = map(value);
        // The method is trimmed, upper-cased and limited to 8 characters, so "post" becomes POST;
        // any method other than the five listed throws.
        String method = text(args.get("method"), 8).toUpperCase(Locale.ROOT);
        if (!List.of("GET", "POST", "PUT", "PATCH", "DELETE").contains(method)) throw new IllegalArgumentException("Failed requirement.");
        URL url = new URL(text(args.get("url"), 2048));
        // Only https URLs with a host pass; unparsable text has already thrown
        // MalformedURLException.
        if (!"https".equals(url.getProtocol()) || url.getHost().isEmpty()) throw new IllegalArgumentException("Failed requirement.");
        Object bearer = args.get("bearer");
        Object body = args.get("body");
        Object timeout = args.get("readTimeoutMs");
        if ((body != null && !(body instanceof String)) || !(timeout instanceof Number)) throw new IllegalArgumentException("Failed requirement.");
        // intValue drops fractions, e.g. 5000.7 becomes 5000, before the 1..60000 range check, so
        // 0 fails.
        int readTimeoutMs = ((Number) timeout).intValue();
        if (readTimeoutMs < 1 || readTimeoutMs > 60_000) throw new IllegalArgumentException("Failed requirement.");
        // The bearer is optional, but a present one is trimmed and capped at 4096; the body is
        // sent as UTF-8 bytes.
        return new Awg2ControlRequest(method, url, bearer == null ? null : text(bearer, 4096),
                body == null ? null : ((String) body).getBytes(StandardCharsets.UTF_8), readTimeoutMs);
    }

    public static EndpointPingRequest parseRequest(Object value) {
        Map args = map(value);
        Object list = args.get("profiles");
        if (!(list instanceof List) || ((List) list).size() > MAX_PING_PROFILES) throw new IllegalArgumentException("Failed requirement.");
        ArrayList<EndpointPingProfile> profiles = new ArrayList<>();
        for (Object item : (List) list) {
            Map profile = map(item);
            Object fingerprint = profile.get("configFingerprint");
            // Hosts are trimmed and lower-cased; a missing configFingerprint stays null.
            profiles.add(new EndpointPingProfile(text(profile.get("profileId"), 128), text(profile.get("host"), 253).toLowerCase(Locale.ROOT),
                    fingerprint == null ? null : text(fingerprint, 128)));
        }
        Object identity = args.get("networkIdentity");
        // The identity is only type-checked, so unlike the other fields it may be empty and is not
        // trimmed.
        if (!(identity instanceof String)) throw new IllegalArgumentException("Failed requirement.");
        return new EndpointPingRequest(text(args.get("requestId"), 128), (String) identity, text(args.get("networkTransport"), 32), profiles);
    }

    private static String transportOf(NetworkCapabilities caps) {
        // Transports are tried in this order, so a network with both Wi-Fi and cellular is "wifi";
        // null capabilities or other transports give "unknown".
        if (caps == null) return "unknown";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
        return "unknown";
    }

    private static boolean isPhysical(NetworkCapabilities caps) {
        // A network counts only if it offers internet and has no VPN transport; null capabilities
        // fail.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    // The given network, or else the active physical one, or else the first physical one; with
    // its identity (transport and the network's handle) and transport.
    public static PhysicalNetworkSelection resolveNetworkSnapshot(Context context, Network preferred) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        // A caller-given network is used without the physical check; otherwise the active network
        // is tried, then the first physical one in getAllNetworks order.
        Network network = preferred;
        if (network == null && isPhysical(manager.getNetworkCapabilities(manager.getActiveNetwork()))) network = manager.getActiveNetwork();
        if (network == null) {
            for (Network candidate : manager.getAllNetworks()) {
                if (isPhysical(manager.getNetworkCapabilities(candidate))) {
                    network = candidate;
                    break;
                }
            }
        }
        if (network == null) return new PhysicalNetworkSelection(null, NetworkContext.UNKNOWN);
        String transport = transportOf(manager.getNetworkCapabilities(network));
        // E.g. a cellular network with handle 0 gets the identity "cellular:0", the form that ping
        // requests carry in networkIdentity.
        return new PhysicalNetworkSelection(network, new NetworkContext(transport + ":" + network.getNetworkHandle(), transport));
    }

    public static Network selectBestNetwork(Context context) {
        Network network = resolveNetworkSnapshot(context, null).network;
        if (network == null) throw new IllegalStateException("Нет подключения к интернету");
        return network;
    }

    // One timed attempt on target index within the deadline: null when the time is up or the
    // attempt fails; ensureRunning throws once the tunnel stops.
    public static Integer awaitInteger(Supplier ensureRunning, long deadlineElapsedMs, Function2 connector, int index) {
        // Checked first, so a stopped tunnel throws even when time is left.
        ensureRunning.get();
        long remaining = deadlineElapsedMs - SystemClock.elapsedRealtime();
        if (remaining <= 0) return null;
        // Each attempt is capped at 3000 ms: with 5000 ms left it gets 3000, with 1200 left it
        // gets 1200.
        Integer result = (Integer) connector.invoke(index, (int) Math.min(remaining, 3000L));
        // Checked again, so a result from a tunnel that stopped during the attempt is not
        // returned.
        ensureRunning.get();
        return result;
    }
}
