// Stand-in for the input method's state, which Robolectric never reports: whether a text field
// is taking input (the keyboard is up) is set by whoever plays the user.
package standin;

import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

@Implements(InputMethodManager.class)
public class StandInInputMethodManager extends ShadowInputMethodManager {
    public static volatile boolean acceptingText;

    @Implementation
    protected boolean isAcceptingText() {
        return acceptingText;
    }
}
