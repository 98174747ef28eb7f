package app.compat;

import android.net.VpnService;

/**
 * API 29 and above: the tunnel takes its meteredness from the network under it.
 */
public final class MeteredPolicy {
    public static void apply(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
