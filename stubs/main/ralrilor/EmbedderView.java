// Stand-in for the Flutter embedding's FlutterView as KeyboardManager's view delegate: a view
// with the text input plugin of its focused field.
package ralrilor;

import android.content.Context;
import android.widget.FrameLayout;

import io.flutter.plugin.editing.TextInputPlugin;

public class EmbedderView extends FrameLayout {
    public final TextInputPlugin textInputPlugin;

    public EmbedderView(Context context) {
        super(context);
        textInputPlugin = new TextInputPlugin(context);
    }

    public TextInputPlugin getTextInputPlugin() {
        return textInputPlugin;
    }
}
