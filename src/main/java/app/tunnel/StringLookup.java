package app.tunnel;

/**
 * Delegates to PackageResolver.queryPackage on the bound receiver; the argument is cast to String.
 */
public final class StringLookup extends g0.g_2 implements f0.l_2 {
    public StringLookup(int arity, Object receiver, Class owner, String name, String signature, int flags, int extraFlags) {
        super(arity, receiver, owner, name, signature, flags, extraFlags);
    }

    @Override
    public final Object h(Object value) {
        String packageName = (String) value;
        g0.h_2.e(packageName, "p0");
        return ((PackageResolver) this.c).queryPackage(packageName);
    }
}
