/*
 * Failure causes, each paired with a lowercase snake-case code string;
 * ConnectionTracker.failureReason maps stages onto them.
 */
package app.tunnel;

public enum FailureReason {
    RUNTIME_INVALID("runtime_invalid"),
    NATIVE_START_FAILED("native_start_failed"),
    SOCKET_PROTECT_FAILED("socket_protect_failed"),
    SOCKET_BIND_FAILED("socket_bind_failed"),
    HANDSHAKE_TIMEOUT("handshake_timeout"),
    DATA_PATH_FAILED("data_path_failed"),
    NETWORK_FAILED("network_failed"),
    UNKNOWN("unknown");

    public final String code;

    private FailureReason(String str) {
        this.code = str;
    }
}
