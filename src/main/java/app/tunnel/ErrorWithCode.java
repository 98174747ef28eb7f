/*
 * A checked exception that carries a machine-readable code next to its message, and getMessage
 * returns the stored message field.
 */
package app.tunnel;

public final class ErrorWithCode extends Exception {
    public final String code;
    public final String message;

    public ErrorWithCode(String code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }

    @Override
    public final String getMessage() {
        return this.message;
    }
}
