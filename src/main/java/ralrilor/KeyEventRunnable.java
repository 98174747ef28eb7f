package ralrilor;

import android.view.KeyEvent;

public final class KeyEventRunnable implements Runnable {
    public final KeyEventHandler embedder;
    public final int kind;

    public final KeyEventData data;
    public final long physicalKey;
    public final KeyEvent event;

    public KeyEventRunnable(KeyEventHandler embedder, KeyEventData data, long physicalKey, KeyEvent event, int kind) {
        this.kind = kind;
        this.embedder = embedder;
        this.data = data;
        this.physicalKey = physicalKey;
        this.event = event;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Both kinds make the same call: false, the stored logical and physical keys and the
        // event's own time. getClass throws here if embedder is null.
        switch (this.kind) {
            case 0:
                KeyEventHandler handler = this.embedder;
                handler.getClass();
                this.embedder.synthesizeEvent(false, this.data.key, this.physicalKey, this.event.getEventTime());
                return;
            default:
                KeyEventHandler handler2 = this.embedder;
                handler2.getClass();
                this.embedder.synthesizeEvent(false, this.data.key, this.physicalKey, this.event.getEventTime());
                return;
        }
    }
}
