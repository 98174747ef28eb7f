// Stand-in for the Flutter embedding's switch over AccessibilityBridge.StringAttributeType.
package spans;

import io.flutter.view.AccessibilityBridge;

public final class SpanKind {
    public static int ordinalOf(Object type) {
        return ((AccessibilityBridge.StringAttributeType) type).ordinal();
    }
}
