// Stand-in for the parts of the Flutter embedding's AccessibilityBridge that the app's code uses.
package io.flutter.view;

public class AccessibilityBridge {
    public enum Action {
        TAP(1), LONG_PRESS(2), SCROLL_LEFT(4), SCROLL_RIGHT(8), SCROLL_UP(16), SCROLL_DOWN(32),
        INCREASE(64), DECREASE(128), SHOW_ON_SCREEN(256), SET_SELECTION(2048), SET_TEXT(2097152);

        public final int value;

        Action(int value) {
            this.value = value;
        }
    }

    public enum StringAttributeType {
        SPELLOUT, LOCALE
    }

    /** A text attribute over start..end of a type. */
    public static class StringAttribute {
        public int start;
        public int end;
        public StringAttributeType type;
    }

    /** A locale attribute with its language tag. */
    public static class LocaleStringAttribute extends StringAttribute {
        public String locale;
    }
}
