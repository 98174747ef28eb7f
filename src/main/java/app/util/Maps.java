/*
 * Builds and extends insertion-ordered maps from KeyValue pairs; mapOf sizes its map with Kotlin's
 * mapCapacity, then copies the pairs in with putAll.
 */
package app.util;

import java.util.LinkedHashMap;
import java.util.Map;

import app.model.KeyValue;

public final class Maps {
    public static Map mapOf(KeyValue... entries) {
        LinkedHashMap map = new LinkedHashMap(mapCapacity(entries.length));
        putAll(map, entries);
        return map;
    }

    public static int mapCapacity(int size) {
        return kotlin.collections.MapsKt.mapCapacity(size);
    }

    public static void putAll(Map map, KeyValue[] entries) {
        // A later pair overwrites an earlier one with the same key, and the key keeps its first
        // position.
        for (KeyValue entry : entries) map.put(entry.first, entry.second);
    }

    public static Map plus(Map map, KeyValue entry) {
        LinkedHashMap result = new LinkedHashMap(map);
        result.put(entry.first, entry.second);
        return result;
    }
}
