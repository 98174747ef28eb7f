/*
 * Shared constants and modular reduction for arithmetic on Curve25519 over its prime field.
 */
package app.tunnel;

import java.math.BigInteger;
import java.security.SecureRandom;
import app.checks.Checks;

public abstract class Curve25519 {
    public static final SecureRandom secureRandom = new SecureRandom();
    /**
     * The field prime p = 2^255 − 19.
     */
    public static final BigInteger curvePrime = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19L));
    /**
     * 121665 is (486662 − 2) / 4, the a24 constant used by the Montgomery ladder on this curve.
     */
    public static final BigInteger curveA24 = BigInteger.valueOf(121665L);
    public static final byte[] basePoint;

    static {
        // Base point u = 9, little-endian
        byte[] point = new byte[32];
        // u-coordinate 9 sits in the least significant byte; the remaining 31 bytes stay zero.
        point[0] = 9;
        basePoint = point;
    }

    public static BigInteger reduceMod(BigInteger integer) {
        // BigInteger.mod always returns a value in 0..p − 1, so −1 maps to p − 1.
        BigInteger mod = integer.mod(curvePrime);
        Checks.checkNotNullExpressionValue(mod, "mod(...)");
        return mod;
    }

}
