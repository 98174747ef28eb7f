/*
 * Singleton Supplier that returns System.currentTimeMillis() boxed as a Long on every get. Its
 * FunctionReferenceImpl base records it as a reference to that zero-argument static method.
 */
package app.tunnel;

import kotlin.jvm.internal.FunctionReferenceImpl;
import functions.Supplier;

public final class CurrentTimeSupplier2 extends FunctionReferenceImpl implements Supplier {
    public static final CurrentTimeSupplier2 INSTANCE = new CurrentTimeSupplier2(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);

    public CurrentTimeSupplier2(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object get() {
        return Long.valueOf(System.currentTimeMillis());
    }
}
