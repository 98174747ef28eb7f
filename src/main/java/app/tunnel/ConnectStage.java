/*
 * Plain enum of three ordered connect stages with no fields or behavior.
 */
package app.tunnel;

public enum ConnectStage {
    NONE,
    WAIT,
    CONNECT,
}
