/*
 * Turns one value into a result chosen by kind. Kinds 0, 2 and 3, and any other value, format a
 * Byte as two hex digits. Kind 1 only dereferences a Boolean, so a null throws, and then returns
 * Empty.
 */
package app.tunnel;

import java.util.Arrays;
import java.util.Locale;
import core.Empty;
import function.Consumer;

public final class HexFormatter implements Consumer {
    public final int kind;

    public HexFormatter(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object accept(Object it) {
        switch (this.kind) {
            case 0:
                // Masking with 0xff turns a negative byte into the range 0..255, so -1 becomes
                // "ff". Locale.ROOT keeps the output independent of the device locale.
                return String.format(Locale.ROOT, "%02x", Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) it).byteValue() & 0xff)}, 1));
            case 1:
                ((Boolean) it).getClass();
                return Empty.INSTANCE;
            case 2:
                // Same masking as kind 0, but the format uses the default locale.
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) it).byteValue() & 0xff)}, 1));
            case 3:
                // The Byte is passed unmasked, and Formatter treats a negative Byte as unsigned
                // over 8 bits, so -1 still prints "ff".
                return String.format("%02x", Arrays.copyOf(new Object[]{(Byte) it}, 1));
            default:
                return String.format(Locale.US, "%02x", Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) it).byteValue() & 0xff)}, 1));
        }
    }
}
