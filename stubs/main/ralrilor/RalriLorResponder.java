// Stand-in for the Flutter embedding's KeyboardManager.Responder.OnKeyEventHandledCallback.
package ralrilor;

public interface RalriLorResponder {
    void onKeyEventHandled(boolean canHandleEvent);
}
