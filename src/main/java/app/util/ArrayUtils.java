/*
 * Static pass-throughs to Kotlin's ArraysKt array helpers for Java callers.
 */
package app.util;

import java.util.List;

import function.Consumer;
import kotlin.collections.ArraysKt;

public final class ArrayUtils {
    public static List asList(Object[] items) {
        return ArraysKt.asList(items);
    }

    public static byte[] copyOfRange(byte[] bytes, int from, int to) {
        return ArraysKt.copyOfRange(bytes, from, to);
    }

    public static byte[] plus(byte[] first, byte[] second) {
        return ArraysKt.plus(first, second);
    }

    public static String joinToString(byte[] bytes, Consumer transform) {
        // Limit -1 means no truncation, so "..." never appears; the transformed texts of all bytes
        // are joined with nothing between them.
        return ArraysKt.joinToString(bytes, "", "", "", -1, "...", b -> (CharSequence) transform.accept(b));
    }
}
