/*
 * Three distinct stateless Decision singletons; since equals is not overridden, they are told
 * apart only by identity.
 */
package app.tunnel;

import decision.Decision;

public final class Marker extends Decision {
    public static final Marker first;
    public static final Marker second;
    public static final Marker third;

    static {
        Marker marker = new Marker();
        first = marker;
        Marker marker2 = new Marker();
        second = marker2;
        Marker marker3 = new Marker();
        third = marker3;
    }
}
