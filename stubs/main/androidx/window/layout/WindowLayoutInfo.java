// Stand-in for androidx.window's WindowLayoutInfo (androidx.window is not served): the display
// features of a window, equal when the features are.
package androidx.window.layout;

import java.util.List;

public final class WindowLayoutInfo {
    public final List<Object> displayFeatures;

    public WindowLayoutInfo(List<Object> displayFeatures) {
        this.displayFeatures = displayFeatures;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof WindowLayoutInfo && displayFeatures.equals(((WindowLayoutInfo) other).displayFeatures);
    }

    @Override
    public int hashCode() {
        return displayFeatures.hashCode();
    }
}
