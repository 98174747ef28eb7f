/*
 * Pairs a VPN request context with a key-value payload as one value object that is compared and
 * hashed on both parts.
 */
package app.tunnel;

import app.model.KeyValue;

public final class PendingPermissionRequest {
    public final VpnRequestContext context;
    public final KeyValue payload;

    public PendingPermissionRequest(VpnRequestContext vpnRequestContext, KeyValue pair) {
        this.context = vpnRequestContext;
        this.payload = pair;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PendingPermissionRequest)) {
            return false;
        }
        PendingPermissionRequest pendingPermissionRequest = (PendingPermissionRequest) obj;
        // Both fields are dereferenced directly, so equals and hashCode need a non-null context
        // and payload.
        if (!this.context.equals(pendingPermissionRequest.context)) {
            return false;
        }
        return this.payload.equals(pendingPermissionRequest.payload);
    }

    public final int hashCode() {
        return this.payload.hashCode() + (this.context.hashCode() * 31);
    }

    public final String toString() {
        VpnRequestContext vpnRequestContext = this.context;
        KeyValue pair = this.payload;
        // The text form is labelled PendingVpnPermissionRequest rather than with the class name.
        StringBuilder sb = new StringBuilder("PendingVpnPermissionRequest(context=");
        sb.append(vpnRequestContext);
        sb.append(", payload=");
        sb.append(pair);
        sb.append(")");
        return sb.toString();
    }
}
