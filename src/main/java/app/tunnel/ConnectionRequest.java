/*
 * Immutable description of one tunnel connection request: account and device identity, API
 * endpoints and token, the chosen server, protocol, route mode, location, profile, a runtime
 * config payload and a request id. normalizedHosts merges the primary and extra API base URLs into
 * one ordered list without duplicates. equals, hashCode and toString cover all eighteen fields.
 */
package app.tunnel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import app.result.ResultUtils;
import app.text.StringUtils;
import app.util.CollectionUtils;
import app.util.ListUtils;
import hashing.Hashes;

public final class ConnectionRequest {
    public final String email;
    public final String protocol;
    /**
     * Declared as Object even though the constructor takes a List; normalizedHosts casts it to
     * Iterable and equals relies on the list's own equals.
     */
    public final Object apiBaseUrls;
    public final String profileId;
    public final String deviceId;
    public final String serverId;
    public final String runtimeConfigPayload;
    public final long cacheExpiresAtMillis;
    public final String apiBaseUrl;
    public final String locationName;
    public final boolean isProbe;
    public final String serverHost;
    public final String requestId;
    public final String apiToken;
    public final String locationCode;
    public final int serverPort;
    public final String routeMode;
    public final String profileName;

    /**
     * The eighteen arguments must be passed in this order. The apiBaseUrls list is stored by
     * reference, so later changes to that list show through in normalizedHosts, equals and
     * hashCode.
     */
    public ConnectionRequest(String email, String deviceId, String apiBaseUrl, List apiBaseUrls, String apiToken, long cacheExpiresAtMillis, String serverId, String serverHost, int serverPort, String protocol, String routeMode, String locationCode, String locationName, String profileId, String profileName, String runtimeConfigPayload, String requestId, boolean isProbe) {
        this.email = email;
        this.deviceId = deviceId;
        this.apiBaseUrl = apiBaseUrl;
        this.apiBaseUrls = apiBaseUrls;
        this.apiToken = apiToken;
        this.cacheExpiresAtMillis = cacheExpiresAtMillis;
        this.serverId = serverId;
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.protocol = protocol;
        this.routeMode = routeMode;
        this.locationCode = locationCode;
        this.locationName = locationName;
        this.profileId = profileId;
        this.profileName = profileName;
        this.runtimeConfigPayload = runtimeConfigPayload;
        this.requestId = requestId;
        this.isProbe = isProbe;
    }

    // Trims every base URL, strips trailing slashes, drops empty ones and removes duplicates in order.
    public final List normalizedHosts() {
        // The primary apiBaseUrl goes first and the extra URLs follow. After deduplication the
        // primary therefore stays at position 0, unless it normalises to an empty string and is
        // dropped.
        ArrayList hosts = CollectionUtils.plus(ResultUtils.singletonList(this.apiBaseUrl), (Iterable) this.apiBaseUrls);
        ArrayList arrayList = new ArrayList(ListUtils.collectionSizeOrDefault(hosts));
        Iterator it = hosts.iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            // Whitespace is trimmed before the trailing slashes are stripped, so " host/ " becomes
            // "host". A value made only of slashes or spaces becomes empty and is removed by the
            // filter below.
            arrayList.add(StringUtils.trimEnd(StringUtils.trim(str).toString(), '/'));
        }
        ArrayList arrayList2 = new ArrayList();
        for (Object obj : arrayList) {
            // Empty strings are removed before deduplication, so an input with only blank URLs
            // gives an empty list rather than a list holding "".
            if (((String) obj).length() > 0) {
                arrayList2.add(obj);
            }
        }
        // LinkedHashSet keeps the first occurrence of each value in insertion order. For example,
        // inputs "h", "h/", " g", "h" normalise to "h", "h", "g", "h" and yield ["h", "g"].
        return CollectionUtils.toList(new LinkedHashSet(arrayList2));
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConnectionRequest)) {
            return false;
        }
        ConnectionRequest connectionRequest = (ConnectionRequest) obj;
        // Each field is compared by calling equals on this instance's value, so every String field
        // here must be non-null. apiBaseUrls is compared with List equality, which checks elements
        // in order.
        return this.email.equals(connectionRequest.email) && this.deviceId.equals(connectionRequest.deviceId) && this.apiBaseUrl.equals(connectionRequest.apiBaseUrl) && this.apiBaseUrls.equals(connectionRequest.apiBaseUrls) && this.apiToken.equals(connectionRequest.apiToken) && this.cacheExpiresAtMillis == connectionRequest.cacheExpiresAtMillis && this.serverId.equals(connectionRequest.serverId) && this.serverHost.equals(connectionRequest.serverHost) && this.serverPort == connectionRequest.serverPort && this.protocol.equals(connectionRequest.protocol) && this.routeMode.equals(connectionRequest.routeMode) && this.locationCode.equals(connectionRequest.locationCode) && this.locationName.equals(connectionRequest.locationName) && this.profileId.equals(connectionRequest.profileId) && this.profileName.equals(connectionRequest.profileName) && this.runtimeConfigPayload.equals(connectionRequest.runtimeConfigPayload) && this.requestId.equals(connectionRequest.requestId) && this.isProbe == connectionRequest.isProbe;
    }

    @Override
    public final int hashCode() {
        // Folds each field into a running value with multiplier 31, in the same order as equals.
        // Several String fields go through Hashes.combine, and isProbe's Boolean hash is added
        // last without multiplying.
        int result = this.email.hashCode() * 31;
        result = Hashes.combine(this.deviceId, result, 31);
        result = Hashes.combine(this.apiBaseUrl, result, 31);
        result = (this.apiBaseUrls.hashCode() + result) * 31;
        result = Hashes.combine(this.apiToken, result, 31);
        result = (Long.hashCode(this.cacheExpiresAtMillis) + result) * 31;
        result = Hashes.combine(this.serverId, result, 31);
        result = Hashes.combine(this.serverHost, result, 31);
        result = (Integer.hashCode(this.serverPort) + result) * 31;
        result = Hashes.combine(this.protocol, result, 31);
        result = Hashes.combine(this.routeMode, result, 31);
        result = Hashes.combine(this.locationCode, result, 31);
        result = Hashes.combine(this.locationName, result, 31);
        result = Hashes.combine(this.profileId, result, 31);
        result = Hashes.combine(this.profileName, result, 31);
        result = Hashes.combine(this.runtimeConfigPayload, result, 31);
        result = Hashes.combine(this.requestId, result, 31);
        return Boolean.hashCode(this.isProbe) + result;
    }

    @Override
    public final String toString() {
        // Lists every field in constructor argument order.
        return "ConnectionRequest(email=" + this.email + ", deviceId=" + this.deviceId + ", apiBaseUrl=" + this.apiBaseUrl + ", apiBaseUrls=" + this.apiBaseUrls + ", apiToken=" + this.apiToken + ", cacheExpiresAtMillis=" + this.cacheExpiresAtMillis + ", serverId=" + this.serverId + ", serverHost=" + this.serverHost + ", serverPort=" + this.serverPort + ", protocol=" + this.protocol + ", routeMode=" + this.routeMode + ", locationCode=" + this.locationCode + ", locationName=" + this.locationName + ", profileId=" + this.profileId + ", profileName=" + this.profileName + ", runtimeConfigPayload=" + this.runtimeConfigPayload + ", requestId=" + this.requestId + ", isProbe=" + this.isProbe + ")";
    }
}
