package app.task;

import app.tunnel.TunnelSession;

/**
 * Reports the session's telemetry every second until the thread is interrupted.
 */
public final class TelemetryTask implements Runnable {
    public final int kind;
    public final TunnelSession session;

    public TelemetryTask(int kind, TunnelSession session) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(1000L);
                session.callback.accept(session.readTelemetry());
            }
        } catch (InterruptedException ignored) {
        }
    }
}
