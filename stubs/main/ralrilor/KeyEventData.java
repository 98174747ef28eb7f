// Stand-in for the Flutter embedding's key data of a synthesized event.
package ralrilor;

public final class KeyEventData {
    public final long key;

    public KeyEventData(long key) {
        this.key = key;
    }
}
