/*
 * Static pass-throughs to Kotlin's CollectionsKt helpers for Java callers; plus and joinToString
 * add small adaptations around them.
 */
package app.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import function.Consumer;
import kotlin.collections.CollectionsKt;

public final class CollectionUtils {
    // The mask is the default-arguments mask of joinToString; the parts it marks are null here.
    public static String joinToString(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix, Consumer transform, int mask) {
        // A null prefix or postfix becomes empty text, and a null transform lets Kotlin append
        // each item's own text; limit -1 keeps every item.
        return CollectionsKt.joinToString(items, separator, prefix != null ? prefix : "", postfix != null ? postfix : "", -1, "...",
                transform == null ? null : item -> (CharSequence) transform.accept(item));
    }

    public static ArrayList plus(Collection first, Iterable second) {
        // Copies first before adding, so neither input is changed and the result lists first's
        // items, then second's.
        ArrayList result = new ArrayList(first);
        CollectionsKt.addAll(result, second);
        return result;
    }

    public static boolean addAll(Collection target, Iterable items) {
        return CollectionsKt.addAll(target, items);
    }

    public static List toList(Iterable items) {
        return CollectionsKt.toList(items);
    }

    public static Set toSet(Iterable items) {
        return CollectionsKt.toSet(items);
    }

    public static List sorted(Iterable items) {
        return CollectionsKt.sorted(items);
    }

    /**
     * Kotlin throws IllegalArgumentException for a negative count; a count at or past the size
     * gives an empty list.
     */
    public static List drop(List items, int count) {
        return CollectionsKt.drop(items, count);
    }

    /**
     * Returns null for any index outside 0..size-1, negative ones included, instead of throwing.
     */
    public static Object getOrNull(List items, int index) {
        return CollectionsKt.getOrNull(items, index);
    }
}
