// Stand-in for the Flutter engine's JNI bridge: there is no native engine, so a semantics action
// is kept as the last one dispatched.
package io.flutter.embedding.engine;

import io.flutter.view.AccessibilityBridge;

public class FlutterJNI {
    public int lastNodeId = -1;
    public AccessibilityBridge.Action lastAction;
    public Object lastArguments;

    public void dispatchSemanticsAction(int nodeId, AccessibilityBridge.Action action) {
        dispatchSemanticsAction(nodeId, action, null);
    }

    public void dispatchSemanticsAction(int nodeId, AccessibilityBridge.Action action, Object arguments) {
        lastNodeId = nodeId;
        lastAction = action;
        lastArguments = arguments;
    }
}
