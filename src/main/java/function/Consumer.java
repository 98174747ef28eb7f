/*
 * A one-argument function that returns a result, used for lookups and transforms.
 */
package function;

public interface Consumer {
    Object accept(Object value);
}
