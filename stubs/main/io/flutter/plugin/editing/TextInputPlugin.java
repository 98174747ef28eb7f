// Stand-in for the Flutter embedding's TextInputPlugin, with the names the files read:
// b is the input method manager, j the connection of the focused field (null when none).
package io.flutter.plugin.editing;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class TextInputPlugin {
    public final InputMethodManager b;
    public InputConnectionAdaptor j;

    public TextInputPlugin(Context context) {
        b = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
