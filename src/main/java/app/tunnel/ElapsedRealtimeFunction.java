/*
 * Wraps SystemClock.elapsedRealtime as a zero-argument Kotlin function reference that can be
 * passed wherever a Supplier is expected. Its one shared instance returns the milliseconds since
 * boot, boxed as a Long.
 */
package app.tunnel;

import kotlin.jvm.internal.FunctionReferenceImpl;

import android.os.SystemClock;
import functions.Supplier;

public final class ElapsedRealtimeFunction extends FunctionReferenceImpl implements Supplier {
    /**
     * Arity 0 matches get taking no arguments. The owner class, the name and the JVM signature
     * string describe the referenced method to the Kotlin reflection base class.
     */
    public static final ElapsedRealtimeFunction ELAPSED_REALTIME = new ElapsedRealtimeFunction(0, SystemClock.class, "elapsedRealtime", "elapsedRealtime()J", 0);

    public ElapsedRealtimeFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object get() {
        return Long.valueOf(SystemClock.elapsedRealtime());
    }
}
