package app.tunnel;

import android.os.SystemClock;

public final class ElapsedRealtimeClockCopy extends g0.g_2 implements f0.a_2 {
    /**
     * Shared instance that reads SystemClock.elapsedRealtime on every call.
     */
    public static final ElapsedRealtimeClockCopy CLOCK = new ElapsedRealtimeClockCopy(0, SystemClock.class, "elapsedRealtime", "elapsedRealtime()J", 0);

    public ElapsedRealtimeClockCopy(int arity, Class ownerClass, String name, String signature, int flags) {
        super(arity, ownerClass, name, signature, flags);
    }

    @Override
    public final Object a() {
        // Boot-relative milliseconds, including sleep, returned boxed.
        return Long.valueOf(SystemClock.elapsedRealtime());
    }

}
