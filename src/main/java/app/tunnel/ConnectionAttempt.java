/*
 * Mutable record of one connection attempt: a generation number, the Network and TunnelController
 * it runs on, whether it is a probe, and an optional diagnostic RequestTicket. A worker Thread and
 * a retryable-failure flag are filled in after construction. Equality and hashing include these
 * two mutable fields, so an instance's hash and equality change once either is set; it should not
 * be used as a map key across that change.
 */
package app.tunnel;

import android.net.Network;
import app.checks.Checks;

public final class ConnectionAttempt {
    public final int generation;
    public final TunnelController engine;
    public final boolean isProbe;
    public final RequestTicket diagnosticTicket;
    /**
     * Null after construction and writable from outside; unlike retryableFailure it is not
     * volatile, so writes to it carry no cross-thread visibility guarantee.
     */
    public Thread worker;
    /**
     * Three states: null means nothing recorded yet, otherwise TRUE or FALSE. Volatile so a value
     * written on one thread is seen by readers on other threads.
     */
    public volatile Boolean retryableFailure;
    public final Network network;

    public ConnectionAttempt(int generation, Network network, TunnelController engine, boolean isProbe, RequestTicket diagnosticTicket) {
        this.generation = generation;
        this.network = network;
        this.engine = engine;
        this.isProbe = isProbe;
        this.diagnosticTicket = diagnosticTicket;
        this.worker = null;
        this.retryableFailure = null;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConnectionAttempt)) {
            return false;
        }
        ConnectionAttempt connectionAttempt = (ConnectionAttempt) obj;
        if (this.generation != connectionAttempt.generation) {
            return false;
        }
        if (!Checks.areEqual(this.network, connectionAttempt.network)) {
            return false;
        }
        if (!Checks.areEqual(this.engine, connectionAttempt.engine)) {
            return false;
        }
        if (this.isProbe != connectionAttempt.isProbe) {
            return false;
        }
        if (!Checks.areEqual(this.diagnosticTicket, connectionAttempt.diagnosticTicket)) {
            return false;
        }
        if (!Checks.areEqual(this.worker, connectionAttempt.worker)) {
            return false;
        }
        if (!Checks.areEqual(this.retryableFailure, connectionAttempt.retryableFailure)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hashCode = Integer.hashCode(this.generation) * 31;
        int hashCode2 = (this.network.hashCode() + hashCode) * 31;
        // Continues the 31-multiplier chain over engine and then isProbe. The following nullable
        // fields (diagnosticTicket, worker, retryableFailure) each contribute 0 when null.
        int d = (Boolean.hashCode(this.isProbe) + (this.engine.hashCode() + hashCode2) * 31) * 31;
        RequestTicket requestTicket = this.diagnosticTicket;
        int hashCode3 = (d + (requestTicket == null ? 0 : requestTicket.hashCode())) * 31;
        Thread thread = this.worker;
        return (hashCode3 + (thread == null ? 0 : thread.hashCode())) * 31 + (this.retryableFailure != null ? this.retryableFailure.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "ConnectionAttempt(generation=" + this.generation + ", network=" + this.network + ", engine=" + this.engine + ", isProbe=" + this.isProbe + ", diagnosticTicket=" + this.diagnosticTicket + ", worker=" + this.worker + ", retryableFailure=" + this.retryableFailure + ")";
    }
}
