/*
 * Identifies one request by id and generation, so a new generation of the same id counts as a
 * different ticket. ConnectionTracker finds only sessions whose ticket equals its active ticket.
 */
package app.tunnel;

import app.checks.Checks;

public final class RequestTicket {
    public final String requestId;
    public final int generation;

    public RequestTicket(String id, int i) {
        // The id is null-checked here, which keeps the dereference in hashCode sound.
        Checks.checkNotNullParameter(id, "id");
        this.requestId = id;
        this.generation = i;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RequestTicket)) {
            return false;
        }
        RequestTicket ticket = (RequestTicket) obj;
        if (!Checks.areEqual(this.requestId, ticket.requestId)) {
            return false;
        }
        return this.generation == ticket.generation;
    }

    public final int hashCode() {
        return Integer.hashCode(this.generation) + (this.requestId.hashCode() * 31);
    }

    public final String toString() {
        String str = this.requestId;
        int i = this.generation;
        // The text form starts with Ticket, the same prefix RetryTicket uses.
        StringBuilder sb = new StringBuilder("Ticket(id=");
        sb.append(str);
        sb.append(", generation=");
        sb.append(i);
        sb.append(")");
        return sb.toString();
    }
}
