/*
 * An IOException subtype that adds no fields or constructors.
 */
package app.tunnel;

import java.io.IOException;

public final class PresenceException extends IOException {
}
