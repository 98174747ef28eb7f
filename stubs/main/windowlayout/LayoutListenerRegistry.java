// Stand-in for androidx.window's registry of window layout listeners: each listener is an
// activity with its last layout and the consumer that is told of a new one.
package windowlayout;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import androidx.core.util.Consumer;
import androidx.window.layout.WindowLayoutInfo;

public class LayoutListenerRegistry {
    public final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static final class Listener {
        public final Activity activity;
        public final Consumer<WindowLayoutInfo> consumer;
        public WindowLayoutInfo layout;

        public Listener(Activity activity, Consumer<WindowLayoutInfo> consumer) {
            this.activity = activity;
            this.consumer = consumer;
        }
    }
}
