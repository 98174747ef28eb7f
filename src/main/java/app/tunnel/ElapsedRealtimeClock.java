/*
 * Supplier returning the milliseconds since boot from SystemClock.elapsedRealtime, including deep
 * sleep, exposed as one shared function-reference instance.
 */
package app.tunnel;

import kotlin.jvm.internal.FunctionReferenceImpl;

import android.os.SystemClock;
import functions.Supplier;

public final class ElapsedRealtimeClock extends FunctionReferenceImpl implements Supplier {
    public static final ElapsedRealtimeClock CLOCK = new ElapsedRealtimeClock(0, SystemClock.class, "elapsedRealtime", "elapsedRealtime()J", 0);

    public ElapsedRealtimeClock(int arity, Class ownerClass, String name, String signature, int flags) {
        super(arity, ownerClass, name, signature, flags);
    }

    @Override
    public final Object get() {
        // Boxed as Long because Supplier returns Object.
        return Long.valueOf(SystemClock.elapsedRealtime());
    }

}
