package app.tunnel;

import java.util.Arrays;
import java.util.Locale;

/**
 * Function chosen by kind; kinds 0, 2, 3 and the default each render one byte as two lowercase hex
 * digits.
 */
public final class HexFormatter implements f0.l_2 {
    public final int kind;

    public HexFormatter(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object h(Object it) {
        switch (this.kind) {
            case 0:
                // Masking with 0xff keeps negative bytes to two digits: (byte) -1 gives "ff", not
                // "ffffffff".
                return String.format(Locale.ROOT, "%02x", Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) it).byteValue() & 0xff)}, 1));
            case 1:
                ((Boolean) it).getClass();
                return T.g_2.a;
            case 2:
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) it).byteValue() & 0xff)}, 1));
            case 3:
                // Formatter prints a negative Byte as unsigned for %x, so this matches the masked
                // kinds.
                return String.format("%02x", Arrays.copyOf(new Object[]{(Byte) it}, 1));
            default:
                return String.format(Locale.US, "%02x", Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) it).byteValue() & 0xff)}, 1));
        }
    }
}
