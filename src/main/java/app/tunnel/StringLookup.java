/*
 * A bound Kotlin function reference that passes a package name String to resolve on its
 * PackageResolver receiver and returns that result. A null argument fails the parameter check.
 */
package app.tunnel;

import kotlin.jvm.internal.FunctionReferenceImpl;

import app.checks.Checks;
import function.Consumer;

public final class StringLookup extends FunctionReferenceImpl implements Consumer {
    public StringLookup(int arity, Object receiver, Class owner, String name, String signature, int flags, int extraFlags) {
        super(arity, receiver, owner, name, signature, flags);
    }

    @Override
    public final Object accept(Object value) {
        String packageName = (String) value;
        Checks.checkNotNullParameter(packageName, "p0");
        return ((PackageResolver) this.receiver).resolve(packageName);
    }
}
