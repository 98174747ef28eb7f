/*
 * Exposes native site-routing calls: a support check, and a start that takes a packet descriptor,
 * endpoint, config and socket-protecting callback.
 */
package net.beltevan.routing;

public final class SiteRoutingBackend {
    private SiteRoutingBackend() {
    }

    public static native boolean isSupported();

    public static native int start(
        int routedReadPacketFd,
        String backendEndpoint,
        String configPayload,
        SocketProtector socketProtector
    );

    public interface SocketProtector {
        boolean protectSocket(int socketFd);
    }
}
