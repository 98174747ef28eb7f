package tunnel;

/**
 * The selected network changed to network (null when none is left).
 */
public final class RouteChange {
    public final Object network;

    public RouteChange(Object network) {
        this.network = network;
    }
}
