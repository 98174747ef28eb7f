/*
 * SocketProtector used by the site-routing backend to keep a socket out of the tunnel. It asks the
 * VpnService to protect the fd and then binds it to the given Network. It answers false whenever
 * the shared active flag is off or any step throws.
 */
package app.tunnel;

import android.net.Network;
import android.os.ParcelFileDescriptor;

import java.util.concurrent.atomic.AtomicBoolean;

import net.beltevan.routing.SiteRoutingBackend;
import app.model.Failure;
import app.result.ResultUtils;

public final class SocketProtectorImpl implements SiteRoutingBackend.SocketProtector {
    public final AtomicBoolean active;
    public final Network network;
    public final TunnelDevice owner;

    public SocketProtectorImpl(AtomicBoolean atomicBoolean, TunnelDevice tunnelDevice, Network network) {
        this.active = atomicBoolean;
        this.owner = tunnelDevice;
        this.network = network;
    }

    @Override // net.beltevan.routing.SiteRoutingBackend.SocketProtector
    public final boolean protectSocket(int fd) {
        Object obj;
        TunnelDevice tunnelDevice = this.owner;
        Network network = this.network;
        // Checked before any work, so a deactivated protector refuses at once without touching the
        // socket.
        if (!this.active.get()) {
            return false;
        }
        // Exclude the socket from the VPN and bind it to the underlying network; any failure yields false.
        try {
            if (!tunnelDevice.vpnService.protect(fd)) {
                throw new IllegalStateException("Check failed.");
            }
            // fromFd wraps a duplicate of the descriptor. Closing the wrapper afterwards releases
            // only the duplicate, while the binding applies to the socket that both descriptors
            // refer to.
            ParcelFileDescriptor fromFd = ParcelFileDescriptor.fromFd(fd);
            try {
                network.bindSocket(fromFd.getFileDescriptor());
            } catch (Throwable th) {
                ResultUtils.closeSuppressed(fromFd, th);
                throw th;
            }
            fromFd.close();
            // The flag is read again after binding, so a protector deactivated during the call
            // still returns false.
            obj = Boolean.valueOf(this.active.get());
        } catch (Throwable th) {
            obj = ResultUtils.failure(th);
        }
        return (Boolean) (obj instanceof Failure ? Boolean.FALSE : obj);
    }
}
