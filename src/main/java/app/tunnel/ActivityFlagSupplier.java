/*
 * Supplies the activity's permission-gate flag `awaitingResult` as a boxed Boolean on each `get`
 * call, reading it while holding the gate's monitor.
 */
package app.tunnel;

import net.beltevan.vpn.MainActivity;
import functions.Supplier;

public final class ActivityFlagSupplier implements Supplier {
    /**
     * Selects a branch in `get`. Value 0 and every other value currently read the same field.
     */
    public final int mode;
    public final MainActivity activity;

    public ActivityFlagSupplier(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object get() {
        boolean value;
        // Both selectors read the same flag under its own lock.
        switch (mode) {
            case 0: {
                PermissionRequestGate flagState = activity.vpnPermissionGate;
                // Taking the gate's monitor makes a write done under that monitor on another
                // thread visible here.
                synchronized (flagState) {
                    value = flagState.awaitingResult;
                }
                break;
            }
            default: {
                PermissionRequestGate flagState = activity.vpnPermissionGate;
                synchronized (flagState) {
                    value = flagState.awaitingResult;
                }
                break;
            }
        }
        // The boolean is autoboxed to Boolean to satisfy the Object return type.
        return value;
    }
}
