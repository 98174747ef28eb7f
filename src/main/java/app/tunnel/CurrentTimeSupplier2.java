package app.tunnel;

import g0.g_2;

public final class CurrentTimeSupplier2 extends g_2 implements f0.a_2 {
    /**
     * Shared instance; the arguments describe System.currentTimeMillis with no parameters.
     */
    public static final CurrentTimeSupplier2 INSTANCE = new CurrentTimeSupplier2(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);

    public CurrentTimeSupplier2(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object a() {
        return Long.valueOf(System.currentTimeMillis());
    }
}
