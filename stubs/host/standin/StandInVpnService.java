// Stand-in for the platform's VPN socket protection, which Robolectric answers false: each
// protected descriptor is kept, and protection succeeds.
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

    @Implementation
    protected boolean protect(int socket) {
        PROTECTED.add(socket);
        return true;
    }
}
