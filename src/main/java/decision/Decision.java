package decision;

/**
 * What a route restore decides: Marker values or a Defer with its delay.
 */
public abstract class Decision {
}
