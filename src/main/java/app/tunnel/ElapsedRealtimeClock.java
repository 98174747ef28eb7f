package app.tunnel;

import android.os.SystemClock;

public final class ElapsedRealtimeClock extends g0.g_2 implements f0.a_2 {
    /**
     * Shared instance; each call reads SystemClock.elapsedRealtime.
     */
    public static final ElapsedRealtimeClock CLOCK = new ElapsedRealtimeClock(0, SystemClock.class, "elapsedRealtime", "elapsedRealtime()J", 0);

    public ElapsedRealtimeClock(int arity, Class ownerClass, String name, String signature, int flags) {
        super(arity, ownerClass, name, signature, flags);
    }

    @Override
    public final Object a() {
        // Milliseconds since boot, counting deep sleep, boxed as a Long.
        return Long.valueOf(SystemClock.elapsedRealtime());
    }

}
