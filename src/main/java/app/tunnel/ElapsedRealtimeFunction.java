package app.tunnel;

import android.os.SystemClock;

/**
 * Zero-argument function that returns SystemClock.elapsedRealtime as a Long: milliseconds since
 * boot, including deep sleep, and unaffected by wall-clock changes.
 */
public final class ElapsedRealtimeFunction extends g0.g_2 implements f0.a_2 {
    public static final ElapsedRealtimeFunction ELAPSED_REALTIME = new ElapsedRealtimeFunction(0, SystemClock.class, "elapsedRealtime", "elapsedRealtime()J", 0);

    public ElapsedRealtimeFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object a() {
        return Long.valueOf(SystemClock.elapsedRealtime());
    }
}
