// Stand-in for the Flutter embedding's KeyboardManager.PerEventCallbackBuilder: one per event;
// when every responder has answered and none handled it, the event is redispatched.
package ralrilor;

import android.view.KeyEvent;

import app.platform.channel.PlatformBridge;

public final class KeyEventCallback {
    public final PlatformBridge manager;
    public final KeyEvent keyEvent;
    public int unrepliedCount;
    public boolean isEventHandled;

    public KeyEventCallback(PlatformBridge manager, KeyEvent keyEvent) {
        this.manager = manager;
        this.keyEvent = keyEvent;
        this.unrepliedCount = ((Object[]) manager.primary).length;
    }

    public static final class Callback implements RalriLorResponder {
        /**
         * Must be set before onKeyEventHandled runs, or it throws NullPointerException; Flutter's
         * inner Callback gets its builder from buildCallback.
         */
        public KeyEventCallback callback;
        public boolean handled;

        @Override
        public void onKeyEventHandled(boolean canHandleEvent) {
            if (handled) throw new IllegalStateException("The onKeyEventHandledCallback should be called exactly once.");
            handled = true;
            callback.unrepliedCount -= 1;
            callback.isEventHandled |= canHandleEvent;
            if (callback.unrepliedCount == 0 && !callback.isEventHandled) callback.manager.redispatchKeyEvent(callback.keyEvent);
        }
    }
}
