/*
 * Checked exception with an error code and a message, both copied into error replies; getMessage
 * returns the stored message.
 */
package app.tunnel;

public final class SiteRoutingException extends Exception {
    public static final int DEFAULT_CODE = 0;
    public final String code;
    public final String message;

    public SiteRoutingException(String code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }

    @Override
    public final String getMessage() {
        return this.message;
    }
}
