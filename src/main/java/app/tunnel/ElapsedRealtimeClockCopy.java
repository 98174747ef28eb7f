/*
 * Same behaviour as ElapsedRealtimeClock: a shared Supplier returning
 * SystemClock.elapsedRealtime(), milliseconds since boot including sleep, as a boxed Long.
 */
package app.tunnel;

import kotlin.jvm.internal.FunctionReferenceImpl;

import android.os.SystemClock;
import functions.Supplier;

public final class ElapsedRealtimeClockCopy extends FunctionReferenceImpl implements Supplier {
    /**
     * Single shared instance; the class holds no state of its own.
     */
    public static final ElapsedRealtimeClockCopy CLOCK = new ElapsedRealtimeClockCopy(0, SystemClock.class, "elapsedRealtime", "elapsedRealtime()J", 0);

    public ElapsedRealtimeClockCopy(int arity, Class ownerClass, String name, String signature, int flags) {
        super(arity, ownerClass, name, signature, flags);
    }

    @Override
    public final Object get() {
        return Long.valueOf(SystemClock.elapsedRealtime());
    }

}
