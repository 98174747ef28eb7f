/*
 * Wraps Thread.sleep as a one-argument Kotlin function reference. Accept takes any Number,
 * truncates it to long milliseconds, sleeps, and returns Empty. An interruption leaves as an
 * unchecked InterruptedException through sneakyThrow, and a negative value makes sleep throw
 * IllegalArgumentException.
 */
package app.tunnel;

import kotlin.jvm.internal.FunctionReferenceImpl;

import core.Empty;
import function.Consumer;

public final class SleepFunction extends FunctionReferenceImpl implements Consumer {
    public static final SleepFunction SLEEP = new SleepFunction(1, Thread.class, "sleep", "sleep(J)V", 0);

    public SleepFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object accept(Object millis) {
        try {
            Thread.sleep(((Number) millis).longValue());
            return Empty.INSTANCE;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
