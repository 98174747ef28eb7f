package app.tunnel;

import android.net.Network;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import net.beltevan.vpn.BeltevanVpnService;
import org.amnezia.awg.GoBackend;

/**
 * The AmneziaWG tunnel on the VPN interface: handle is the backend's, -1 while down. Its UDP
 * sockets are protected from the VPN and bound to the network the tunnel runs over.
 */
public final class TunnelDevice {
    public final BeltevanVpnService vpnService;
    public final ConnectionTracker diagnostics;
    public final RequestTicket ticket;
    public int handle = -1;
    public int tunFd = -1;

    public TunnelDevice(BeltevanVpnService vpnService, ConnectionTracker diagnostics, RequestTicket ticket) {
        this.vpnService = vpnService;
        this.diagnostics = diagnostics;
        this.ticket = ticket;
    }

    public synchronized void configure(int tunFd, TunnelConfig config, Network network) throws IOException {
        this.tunFd = tunFd;
        diagnostics.advanceStage(ticket, Stage.NATIVE_START);
        int started = GoBackend.awgTurnOn("awg0", tunFd, config.settings);
        if (started < 0) {
            close();
            throw new VpnIoException("Не удалось запустить защищенный канал", false);
        }
        handle = started;
        diagnostics.advanceStage(ticket, Stage.SOCKET_PROTECT);
        boolean v4 = protect(GoBackend.awgGetSocketV4(started), IpFamily.IPV4, network);
        boolean v6 = protect(GoBackend.awgGetSocketV6(started), IpFamily.IPV6, network);
        if (!v4 && !v6) {
            close();
            throw new VpnIoException("Не удалось защитить сокеты канала", true);
        }
    }

    private boolean protect(int socket, IpFamily family, Network network) {
        boolean available = socket >= 0;
        boolean protectedOk = available && vpnService.protect(socket);
        diagnostics.advanceStage(ticket, Stage.SOCKET_BIND);
        boolean bound = false;
        if (protectedOk) {
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.fromFd(socket)) {
                network.bindSocket(descriptor.getFileDescriptor());
                bound = true;
            } catch (IOException | RuntimeException ignored) {
            }
        }
        ConnectionTracker.updateSocketState(diagnostics, ticket, family, available, protectedOk, bound, 0);
        return bound;
    }

    public synchronized void close() {
        if (handle != -1) GoBackend.awgTurnOff(handle);
        handle = -1;
        if (tunFd != -1) {
            try {
                ParcelFileDescriptor.adoptFd(tunFd).close();
            } catch (IOException ignored) {
            }
        }
        tunFd = -1;
    }
}
