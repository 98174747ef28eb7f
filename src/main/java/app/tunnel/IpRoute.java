/*
 * Value pair of an address string and a prefix length, with equality, hashing and text form built
 * from both fields.
 */
package app.tunnel;

import app.checks.Checks;

public final class IpRoute {
    public final String address;
    public final int prefix;

    public IpRoute(String address, int prefix) {
        this.address = address;
        this.prefix = prefix;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IpRoute)) {
            return false;
        }
        IpRoute ipRoute = (IpRoute) obj;
        if (!Checks.areEqual(this.address, ipRoute.address)) {
            return false;
        }
        if (this.prefix != ipRoute.prefix) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The address hash times 31 plus the prefix. The same address with prefixes 8 and 24
        // therefore hashes 16 apart. address must be non-null to hash.
        return Integer.hashCode(this.prefix) + (this.address.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "IpRoute(address=" + this.address + ", prefix=" + this.prefix + ")";
    }
}
