// Stand-in for the platform's VPN socket protection, which Robolectric answers false: each
// protected descriptor is kept, and protection succeeds. The device's "block connections without
// VPN" setting is lockdown, off unless whoever plays the user turns it on.
package standin;

import android.net.VpnService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class StandInVpnService extends ShadowVpnService {
    public static final List<Integer> PROTECTED = new CopyOnWriteArrayList<>();
    public static volatile boolean lockdown;

    @Implementation
    protected boolean protect(int socket) {
        PROTECTED.add(socket);
        return true;
    }

    @Implementation
    protected boolean isLockdownEnabled() {
        return lockdown;
    }
}
