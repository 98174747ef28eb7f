// Stand-in for the platform's VPN interface (the TUN device): the builder keeps what the app
// sets, and establish hands over the read end of a pipe as the interface's descriptor.
package standin;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class StandInVpnBuilder {
    /** What the last established interface was built with. */
    public static volatile StandInVpnBuilder lastEstablished;

    @RealObject VpnService.Builder builder;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    public int mtu;

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        return addAddress(address.getHostAddress(), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        return addRoute(address.getHostAddress(), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(InetAddress address) {
        return addDnsServer(address.getHostAddress());
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApplications.add(packageName);
        return builder;
    }

    /**
     * Unlike the platform, which gives null when the app is not prepared, this never gives null:
     * it hands over the read-only end of a pipe whose write end is already closed, so reads end at
     * once.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws java.io.IOException {
        lastEstablished = this;
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        pipe[1].close();
        return pipe[0];
    }
}
