/*
 * Value holder for an endpoint ping request, made of a request id, network identity, network
 * transport and the profiles to ping. Equality, hashing and string form all cover those four
 * fields.
 */
package app.tunnel;

import java.util.ArrayList;
import hashing.Hashes;


public final class EndpointPingRequest {
    public final String requestId;
    public final String networkIdentity;
    public final String networkTransport;
    public final ArrayList<EndpointPingProfile> profiles;

    public EndpointPingRequest(String requestId, String networkIdentity, String networkTransport, ArrayList<EndpointPingProfile> profiles) {
        this.requestId = requestId;
        this.networkIdentity = networkIdentity;
        this.networkTransport = networkTransport;
        this.profiles = profiles;
    }

    /**
     * Fields are dereferenced without null checks, so every field of this instance must be
     * non-null. Identity short-circuits to true before any field is read.
     */
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof EndpointPingRequest) {
                EndpointPingRequest endpointPingRequest = (EndpointPingRequest) obj;
                if (this.requestId.equals(endpointPingRequest.requestId) && this.networkIdentity.equals(endpointPingRequest.networkIdentity) && this.networkTransport.equals(endpointPingRequest.networkTransport) && this.profiles.equals(endpointPingRequest.profiles)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // The hash folds the fields in declaration order. It starts from `requestId.hashCode() *
        // 31`, combines identity and then transport, and adds the profiles' hash last. Objects
        // that are equal therefore hash equally.
        return this.profiles.hashCode() + Hashes.combine(this.networkTransport, Hashes.combine(this.networkIdentity, this.requestId.hashCode() * 31, 31), 31);
    }

    public final String toString() {
        // The profiles list is rendered through ArrayList's own `toString`.
        return "EndpointPingRequest(requestId=" + this.requestId + ", networkIdentity=" + this.networkIdentity + ", networkTransport=" + this.networkTransport + ", profiles=" + this.profiles + ")";
    }
}
