package app.result;

import java.io.Closeable;
import java.util.List;
import java.util.Set;

import app.model.Failure;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.io.CloseableKt;
import kotlin.ranges.RangesKt;

public final class ResultUtils {
    public static Object failure(Throwable exception) {
        return new Failure(exception);
    }

    // Rethrows the failure's exception, checked or not, without declaring it.
    public static void throwOnFailure(Object outcome) {
        if (outcome instanceof Failure) ResultUtils.<RuntimeException>rethrow(((Failure) outcome).exception);
    }

    private static <T extends Throwable> void rethrow(Throwable exception) throws T {
        throw (T) exception;
    }

    public static void closeSuppressed(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }

    public static List singletonList(Object item) {
        return CollectionsKt.listOf(item);
    }

    public static List listOf(Object[] items) {
        return ArraysKt.asList(items);
    }

    public static Set setOf(Object[] items) {
        return SetsKt.setOf(items);
    }

    public static long coerceAtMost(long value, long maximum) {
        return RangesKt.coerceAtMost(value, maximum);
    }

    public static int compareStrings(String first, String second) {
        return ComparisonsKt.compareValues(first, second);
    }
}
