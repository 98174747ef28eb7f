package tunnel;

/**
 * What a network change leads to: nothing, waiting for a network, or connecting.
 */
public enum RouteAction {
    NONE, WAIT, CONNECT
}
