package hashing;

public final class Hashes {
    // One step of a data-class hash: (hash + text.hashCode()) * multiplier.
    public static int combine(String text, int hash, int multiplier) {
        return (hash + text.hashCode()) * multiplier;
    }
}
