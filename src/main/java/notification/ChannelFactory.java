/*
 * findChannel reads the registered channel, which is null when none exists; createChannel only
 * builds it and leaves registering it to the caller.
 */
package notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The "beltevan_connection" channel that the connection notification posts to.
 */
public final class ChannelFactory {
    public static final String CHANNEL_ID = "beltevan_connection";

    public static NotificationChannel findChannel(NotificationManager manager) {
        return manager.getNotificationChannel(CHANNEL_ID);
    }

    public static NotificationChannel createChannel() {
        // Low importance keeps the channel's notifications silent.
        return new NotificationChannel(CHANNEL_ID, "Beltevan", NotificationManager.IMPORTANCE_LOW);
    }
}
