/*
 * Static helpers that build notifications for the VPN service and start it as a foreground
 * service.
 */
package app.tunnel;

import android.app.Notification;
import android.content.Intent;

import net.beltevan.vpn.BeltevanVpnService;
import net.beltevan.vpn.MainActivity;

public abstract class NotificationHelper {
    public static Notification.Builder createNotificationBuilder(BeltevanVpnService beltevanVpnService) {
        // Notifications built here post to the "beltevan_connection" channel.
        return new Notification.Builder(beltevanVpnService, "beltevan_connection");
    }

    /**
     * startForegroundService obliges the started service to call startForeground soon after, or
     * the platform stops it.
     */
    public static void startService(MainActivity mainActivity, Intent intent) {
        mainActivity.startForegroundService(intent);
    }

    public static final void ensureChannel() {
    }
}
