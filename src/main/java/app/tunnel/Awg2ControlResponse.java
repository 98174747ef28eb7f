/*
 * Immutable pair of an HTTP status code and a response body text, with value equality.
 */
package app.tunnel;

import app.checks.Checks;

public final class Awg2ControlResponse {
    public final int statusCode;

    public final String body;

    /**
     * Arguments come body first and status second, the reverse of the field order.
     */
    public Awg2ControlResponse(String body, int statusCode) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Awg2ControlResponse)) {
            return false;
        }
        Awg2ControlResponse other = (Awg2ControlResponse) obj;
        if (statusCode != other.statusCode) {
            return false;
        }
        if (!Checks.areEqual(body, other.body)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        int i = Integer.hashCode(statusCode) * 31;
        // body is dereferenced unchecked, so hashCode requires a non-null body.
        return body.hashCode() + i;
    }

    public final String toString() {
        return "Awg2ControlResponse(statusCode=" + statusCode + ", body=" + body + ")";
    }

}
