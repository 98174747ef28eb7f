package app.tunnel;

/**
 * Holds the one connect request whose VPN-permission dialog is pending. Callers lock on the gate.
 */
public final class PermissionRequestGate {
    public Object pendingRequest;
    public boolean awaitingResult;

    // Takes the pending request when requestId is null or its own. With keepAwaiting the gate stays
    // busy until the dialog's result arrives; otherwise it is free at once.
    public synchronized PendingPermissionRequest takePending(String requestId, boolean keepAwaiting) {
        PendingPermissionRequest pending = (PendingPermissionRequest) pendingRequest;
        if (pending == null || (requestId != null && !pending.context.requestId.equals(requestId))) return null;
        pendingRequest = null;
        awaitingResult = keepAwaiting;
        return pending;
    }
}
