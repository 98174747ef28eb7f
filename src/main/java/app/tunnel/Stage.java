/*
 * Connection setup stages in order, each with a lowercase label; failureReason maps stages to
 * failure causes.
 */
package app.tunnel;

public enum Stage {
    PREPARE("prepare"),
    RUNTIME("runtime"),
    CHANNEL("channel"),
    NATIVE_START("native_start"),
    SOCKET_PROTECT("socket_protect"),
    SOCKET_BIND("socket_bind"),
    HANDSHAKE("handshake"),
    INTERNET("internet"),
    COMPLETE("complete");

    public final String label;

    private Stage(String str) {
        this.label = str;
    }
}
