/*
 * IOException that carries a message and a flag telling callers whether the failed operation may
 * be retried.
 */
package app.tunnel;

import java.io.IOException;

public final class VpnIoException extends IOException {
    public final boolean retryable;

    public VpnIoException(String message, boolean retryable) {
        super(message);
        this.retryable = retryable;
    }
}
