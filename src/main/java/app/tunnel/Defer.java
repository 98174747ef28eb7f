/*
 * A Decision that carries a delay in milliseconds and behaves as a value: equality, hash and text
 * form depend only on delayMillis, so two Defer objects with the same delay can be swapped for
 * each other.
 */
package app.tunnel;

import decision.Decision;

public final class Defer extends Decision {
    public final long delayMillis;

    public Defer(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Defer)) {
            return false;
        }
        return this.delayMillis == ((Defer) obj).delayMillis;
    }

    public final int hashCode() {
        return Long.hashCode(this.delayMillis);
    }

    public final String toString() {
        long j = this.delayMillis;
        StringBuilder sb = new StringBuilder("Defer(delayMillis=");
        sb.append(j);
        sb.append(")");
        return sb.toString();
    }
}
