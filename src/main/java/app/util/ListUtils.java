/*
 * Gives a collection's size, or 10 when the Iterable is not a Collection.
 */
package app.util;

import kotlin.collections.CollectionsKt;

public final class ListUtils {
    public static int collectionSizeOrDefault(Iterable items) {
        return CollectionsKt.collectionSizeOrDefault(items, 10);
    }
}
