/*
 * Mutable presence flags and the current store bridge. PresenceManager sets the store to null
 * after a 401 or 403.
 */
package app.tunnel;

import app.platform.channel.PlatformBridge;

public final class PresenceState {
    public boolean active;
    public boolean retrying;
    public PlatformBridge store;
}
