package app.tunnel;

import ralrilor.FlagState;
import net.beltevan.vpn.MainActivity;

/**
 * Returns the activity flag boxed as a Boolean. Every mode value, including unknown ones, takes
 * the same path.
 */
public final class ActivityFlagSupplier implements f0.a_2 {
    public final int mode;
    public final MainActivity activity;

    public ActivityFlagSupplier(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object a() {
        boolean value;
        // Both selectors read the same flag under its own lock.
        switch (mode) {
            case 0: {
                FlagState flagState = activity.activityFlag;
                synchronized (flagState) {
                    value = flagState.value;
                }
                break;
            }
            default: {
                FlagState flagState = activity.activityFlag;
                synchronized (flagState) {
                    value = flagState.value;
                }
                break;
            }
        }
        return value;
    }
}
