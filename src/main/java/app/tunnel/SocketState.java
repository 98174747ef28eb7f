package app.tunnel;

import java.util.Map;

import T.b_2;
import U.p_2;
import g0.h_2;

/**
 * Per-family socket flags for one attempt. Null means not reported yet. updateSocketState only
 * ever replaces a flag with a non-null value, so a flag never returns to null there.
 */
public final class SocketState {
    public Boolean available = null;
    public Boolean isProtected = null;
    public Boolean bound = null;

    /**
     * The map keys are fixed: "available", "protected" (not isProtected) and "bound". Values may
     * be null.
     */
    public final Map toMap() {
        return p_2.M(new b_2[]{new b_2("available", this.available), new b_2("protected", this.isProtected), new b_2("bound", this.bound)});
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SocketState)) {
            return false;
        }
        SocketState socketState = (SocketState) obj;
        if (!h_2.a(this.available, socketState.available)) {
            return false;
        }
        if (!h_2.a(this.isProtected, socketState.isProtected)) {
            return false;
        }
        return h_2.a(this.bound, socketState.bound);
    }

    public final int hashCode() {
        Boolean bool = this.available;
        int i = 0;
        int hashCode = (bool == null ? 0 : bool.hashCode()) * 31;
        Boolean bool2 = this.isProtected;
        int hashCode2 = (hashCode + (bool2 == null ? 0 : bool2.hashCode())) * 31;
        Boolean bool3 = this.bound;
        if (bool3 != null) {
            i = bool3.hashCode();
        }
        return hashCode2 + i;
    }

    public final String toString() {
        Boolean bool = this.available;
        Boolean bool2 = this.isProtected;
        Boolean bool3 = this.bound;
        StringBuilder sb = new StringBuilder("SocketState(available=");
        sb.append(bool);
        sb.append(", isProtected=");
        sb.append(bool2);
        sb.append(", bound=");
        sb.append(bool3);
        sb.append(")");
        return sb.toString();
    }
}
