/*
 * Times a TCP connect to one address from a list, as a function of the address index and a timeout
 * in milliseconds. While it connects, the socket is stored on the controller under its lock, so
 * code that shares that lock can reach it. The result is the elapsed milliseconds as an Integer,
 * or null when the connect throws IOException. The socket is unpublished and closed on every path.
 */
package app.tunnel;

import android.os.SystemClock;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.List;
import app.result.ResultUtils;
import kotlin.jvm.functions.Function2;

public final class SocketConnector implements Function2 {
    public final TunnelController owner;
    public final List addresses;

    public SocketConnector(TunnelController tunnelController, List addresses) {
        this.owner = tunnelController;
        this.addresses = addresses;
    }

    @Override
    public final Object invoke(Object index, Object timeout) {
        Integer elapsedMillis;
        TunnelController tunnelController = this.owner;
        List addressList = this.addresses;
        int addressIndex = (Integer) index;
        int timeoutMillis = (Integer) timeout;
        Socket socket = new Socket();
        try {
            synchronized (tunnelController.lock) {
                // If ensureRunning throws anything but IOException, the finally block still closes
                // the socket and the exception propagates. A bad index or a non-Integer argument
                // also throws instead of returning null.
                tunnelController.ensureRunning();
                tunnelController.socket = socket;
            }
            long startedAt = SystemClock.elapsedRealtime();
            socket.connect((SocketAddress) addressList.get(addressIndex), timeoutMillis);
            // The elapsed time is bounded by Integer.MAX_VALUE before narrowing it to int.
            elapsedMillis = (int) ResultUtils.coerceAtMost(SystemClock.elapsedRealtime() - startedAt, Integer.MAX_VALUE);
        } catch (IOException connectError) {
            elapsedMillis = null;
        } finally {
            synchronized (tunnelController.lock) {
                // The field is cleared only if it still refers to this socket, so a newer socket
                // from a concurrent call stays in place.
                if (tunnelController.socket == socket) {
                    tunnelController.socket = null;
                }
            }
            try {
                socket.close();
            } catch (Throwable closeError) {
                // Errors from close are wrapped and dropped, so they never replace the connect
                // result.
                ResultUtils.failure(closeError);
            }
        }
        return elapsedMillis;
    }
}
