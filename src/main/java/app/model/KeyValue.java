package app.model;

/**
 * A key and its value, the pair that the map builders take.
 */
public final class KeyValue {
    public final Object first;
    public final Object second;

    public KeyValue(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
