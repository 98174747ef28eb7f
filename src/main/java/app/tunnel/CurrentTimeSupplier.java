/*
 * Exposes `System.currentTimeMillis` as a Supplier through one shared instance, `CURRENT_TIME`.
 */
package app.tunnel;

import kotlin.jvm.internal.FunctionReferenceImpl;
import functions.Supplier;

public final class CurrentTimeSupplier extends FunctionReferenceImpl implements Supplier {
    public static final CurrentTimeSupplier CURRENT_TIME;

    static {
        // Describes the referenced method to Kotlin's function-reference machinery: zero arity,
        // owner System, and a JVM signature returning long.
        CURRENT_TIME = new CurrentTimeSupplier(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);
    }

    public CurrentTimeSupplier(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object get() {
        // A new Long is boxed on every call.
        return Long.valueOf(System.currentTimeMillis());
    }
}
