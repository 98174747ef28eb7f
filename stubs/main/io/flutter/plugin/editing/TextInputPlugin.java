// Stand-in for the Flutter embedding's TextInputPlugin, with the members the files read:
// the input method manager and the connection of the focused field (null when none).
package io.flutter.plugin.editing;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class TextInputPlugin {
    public final InputMethodManager inputMethodManager;
    public InputConnectionAdaptor inputConnection;

    public TextInputPlugin(Context context) {
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
