package app.tunnel;

import net.beltevan.vpn.MainActivity;

public final class UiThreadResultCallback implements f0.l_2 {
    public final MainActivity activity;
    public final M.l_2 result;

    public UiThreadResultCallback(MainActivity activity, M.l_2 result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final Object h(Object obj) {
        // Unboxing throws if the value is null, so callers must pass a Boolean.
        boolean bool = (Boolean) obj;
        SaveStorageTask task = new SaveStorageTask(bool, this.result);
        // The reply is always sent from the UI thread, whichever thread called h.
        this.activity.runOnUiThread(task);
        return T.g_2.a;
    }
}
