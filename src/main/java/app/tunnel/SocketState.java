/*
 * Mutable record of one socket's availability, protection and binding, where null means not yet
 * reported. ConnectionTracker.updateSocketState writes only non-null values, so a field that has
 * been set keeps its value until it is overwritten.
 */
package app.tunnel;

import java.util.Map;

import app.util.Maps;
import app.checks.Checks;
import app.model.KeyValue;

public final class SocketState {
    public Boolean available = null;
    public Boolean isProtected = null;
    public Boolean bound = null;

    /**
     * The map keys are available, protected and bound, with isProtected stored under protected.
     * Null fields are passed to mapOf as they are.
     */
    public final Map toMap() {
        return Maps.mapOf(new KeyValue[]{new KeyValue("available", this.available), new KeyValue("protected", this.isProtected), new KeyValue("bound", this.bound)});
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SocketState)) {
            return false;
        }
        SocketState socketState = (SocketState) obj;
        if (!Checks.areEqual(this.available, socketState.available)) {
            return false;
        }
        if (!Checks.areEqual(this.isProtected, socketState.isProtected)) {
            return false;
        }
        return Checks.areEqual(this.bound, socketState.bound);
    }

    /**
     * Null fields hash as 0 and are combined with multiplier 31 in field order. The fields are
     * mutable, so an instance used as a hash key must not change afterward.
     */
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
