/*
 * ThreadFactory whose kind chooses the name given to each new thread. Every thread it creates is a
 * daemon, so none of them keeps the process alive on its own.
 */
package app.tunnel;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        // Kinds 0 to 3 each have their own name, and any other value gets the last name.
        // VpnConnectionManager uses kinds 0, 1 and 2 for its workers, DNS executor and scheduler.
        switch (kind) {
            case 0:
                Thread thread = new Thread(runnable, "BeltevanEndpointPing");
                thread.setDaemon(true);
                return thread;
            case 1:
                Thread thread2 = new Thread(runnable, "BeltevanPingDns");
                thread2.setDaemon(true);
                return thread2;
            case 2:
                Thread thread3 = new Thread(runnable, "BeltevanPingDeadline");
                thread3.setDaemon(true);
                return thread3;
            case 3:
                Thread thread4 = new Thread(runnable, "BeltevanPresence");
                thread4.setDaemon(true);
                return thread4;
            default:
                Thread thread5 = new Thread(runnable, "BeltevanPresenceDeadline");
                thread5.setDaemon(true);
                return thread5;
        }
    }
}
