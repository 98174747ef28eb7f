package app.model;

/**
 * The outcome of a failed try, as ResultUtils.failure makes it.
 */
public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
