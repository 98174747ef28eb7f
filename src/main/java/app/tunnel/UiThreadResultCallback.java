/*
 * Turns a Boolean outcome into a UI-thread step. accept unboxes the value and wraps it with the
 * stored MethodResult in a SaveStorageTask. It posts that task through runOnUiThread and returns
 * Empty.INSTANCE.
 */
package app.tunnel;

import net.beltevan.vpn.MainActivity;
import core.Empty;
import function.Consumer;
import results.MethodResult;

public final class UiThreadResultCallback implements Consumer {
    public final MainActivity activity;
    public final MethodResult result;

    public UiThreadResultCallback(MainActivity activity, MethodResult result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final Object accept(Object obj) {
        boolean bool = (Boolean) obj;
        SaveStorageTask task = new SaveStorageTask(bool, this.result);
        this.activity.runOnUiThread(task);
        return Empty.INSTANCE;
    }
}
