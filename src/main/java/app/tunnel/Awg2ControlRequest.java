/*
 * Immutable description of one HTTP control call: method, target URL, optional bearer token,
 * optional request body and read timeout in milliseconds. It carries no behaviour beyond value
 * equality, hashing and a readable string form.
 */
package app.tunnel;

import java.net.URL;
import java.util.Arrays;
import app.checks.Checks;

public final class Awg2ControlRequest {
    public final String method;

    public final URL url;

    /**
     * May be null; hashCode counts a null bearer as 0.
     */
    public final String bearer;

    /**
     * May be null; hashCode uses the array's contents via Arrays.hashCode and counts null as 0.
     */
    public final byte[] body;

    public final int readTimeoutMs;

    public Awg2ControlRequest(String method, URL url, String bearer, byte[] body, int readTimeoutMs) {
        this.method = method;
        this.url = url;
        this.bearer = bearer;
        this.body = body;
        this.readTimeoutMs = readTimeoutMs;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Awg2ControlRequest)) {
            return false;
        }
        Awg2ControlRequest other = (Awg2ControlRequest) obj;
        if (!Checks.areEqual(method, other.method)) {
            return false;
        }
        if (!Checks.areEqual(url, other.url)) {
            return false;
        }
        if (!Checks.areEqual(bearer, other.bearer)) {
            return false;
        }
        if (!Checks.areEqual(body, other.body)) {
            return false;
        }
        if (readTimeoutMs != other.readTimeoutMs) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Standard 31-multiplier chain over the fields in declaration order; method and url are
        // dereferenced without a check, so both must be non-null here.
        int i = method.hashCode() * 31;
        int i2 = (url.hashCode() + i) * 31;
        String bearerText = bearer;
        int i3 = (i2 + (bearerText == null ? 0 : bearerText.hashCode())) * 31;
        byte[] bodyBytes = body;
        int i4 = (i3 + (bodyBytes != null ? Arrays.hashCode(bodyBytes) : 0)) * 31;
        return Integer.hashCode(readTimeoutMs) + i4;
    }

    public final String toString() {
        String methodName = method;
        URL requestUrl = url;
        String bearerToken = bearer;
        // Arrays.toString prints the body as a bracketed list of signed byte values, or "null"
        // when there is no body.
        String bodyText = Arrays.toString(body);
        int timeout = readTimeoutMs;
        StringBuilder sb = new StringBuilder("Awg2ControlRequest(method=");
        sb.append(methodName);
        sb.append(", url=");
        sb.append(requestUrl);
        sb.append(", bearer=");
        sb.append(bearerToken);
        sb.append(", body=");
        sb.append(bodyText);
        sb.append(", readTimeoutMs=");
        sb.append(timeout);
        sb.append(")");
        return sb.toString();
    }

}
