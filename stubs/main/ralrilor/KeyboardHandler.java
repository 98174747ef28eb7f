// Stand-in for the Flutter embedding's KeyboardManager.Responder.
package ralrilor;

import android.view.KeyEvent;

public interface KeyboardHandler {
    void handleEvent(KeyEvent keyEvent, RalriLorResponder onKeyEventHandledCallback);
}
