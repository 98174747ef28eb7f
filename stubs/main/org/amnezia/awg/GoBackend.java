// Stand-in for the AmneziaWG Go backend (native, not served): it keeps each tunnel's settings
// text and answers the UAPI "get" text with them, a peer handshake at the first read after the
// tunnel came up, and byte counters that stay 0 since no packets flow. Its two sockets are
// descriptors of this process (pipes), so protect and bind get real descriptor numbers.
package org.amnezia.awg;

import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GoBackend {
    private static final class Tunnel {
        final String settings;
        final long startedElapsed = SystemClock.elapsedRealtime();
        long handshakeMillis;
        final int[] sockets = {-1, -1};

        Tunnel(String settings) {
            this.settings = settings;
        }
    }

    private static final Map<Integer, Tunnel> TUNNELS = new ConcurrentHashMap<>();
    private static int nextHandle = 1;

    private GoBackend() {
    }

    public static synchronized int awgTurnOn(String interfaceName, int tunFd, String settings) {
        if (tunFd < 0 || !settings.contains("private_key=") || !settings.contains("public_key=")) return -1;
        int handle = nextHandle++;
        TUNNELS.put(handle, new Tunnel(settings));
        return handle;
    }

    public static void awgTurnOff(int handle) {
        Tunnel tunnel = TUNNELS.remove(handle);
        if (tunnel == null) return;
        for (int socket : tunnel.sockets) {
            try {
                if (socket != -1) ParcelFileDescriptor.adoptFd(socket).close();
            } catch (Exception ignored) {
            }
        }
    }

    public static int awgGetSocketV4(int handle) {
        return socket(handle, 0);
    }

    public static int awgGetSocketV6(int handle) {
        return socket(handle, 1);
    }

    private static synchronized int socket(int handle, int family) {
        Tunnel tunnel = TUNNELS.get(handle);
        if (tunnel == null) return -1;
        try {
            if (tunnel.sockets[family] == -1) {
                ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
                pipe[1].close();
                tunnel.sockets[family] = pipe[0].detachFd();
            }
            return tunnel.sockets[family];
        } catch (Exception e) {
            return -1;
        }
    }

    public static synchronized String awgGetConfig(int handle) {
        Tunnel tunnel = TUNNELS.get(handle);
        if (tunnel == null) return null;
        if (tunnel.handshakeMillis == 0 && SystemClock.elapsedRealtime() > tunnel.startedElapsed) tunnel.handshakeMillis = System.currentTimeMillis();
        StringBuilder out = new StringBuilder();
        for (String line : tunnel.settings.split("\n")) {
            out.append(line).append('\n');
            if (line.startsWith("public_key=")) {
                out.append("rx_bytes=0\ntx_bytes=0\n")
                        .append("last_handshake_time_sec=").append(tunnel.handshakeMillis / 1000).append('\n')
                        .append("last_handshake_time_nsec=").append(tunnel.handshakeMillis % 1000 * 1_000_000L).append('\n');
            }
        }
        return out.toString();
    }
}
