package ralrilor;

import android.view.KeyEvent;

public final class KeyEventRunnable implements Runnable {
    public final KeyEventHandler embedder;
    public final int kind;

    public final KeyEventData data;
    public final long timestamp;
    public final KeyEvent event;

    public KeyEventRunnable(KeyEventHandler embedder, KeyEventData data, long timestamp, KeyEvent event, int kind) {
        KeyEventData data2 = data;
        this.kind = kind;
        this.embedder = embedder;
        this.data = data2;
        this.timestamp = timestamp;
        this.event = event;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Both kinds make the same call: false, the stored key, the stored timestamp and the
        // event's own time. getClass throws here if embedder is null.
        switch (this.kind) {
            case 0:
                KeyEventHandler handler = this.embedder;
                handler.getClass();
                this.embedder.synthesizeEvent(false, this.data.key, this.timestamp, this.event.getEventTime());
                return;
            default:
                KeyEventHandler handler2 = this.embedder;
                handler2.getClass();
                this.embedder.synthesizeEvent(false, this.data.key, this.timestamp, this.event.getEventTime());
                return;
        }
    }
}
