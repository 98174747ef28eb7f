/*
 * Checked exception that carries a string code alongside its message; the message is passed to
 * Exception and also kept in its own field, which getMessage returns.
 */
package app.tunnel;

public final class TunnelException extends Exception {
   public final String code;
   public final String message;
   public static final int DEFAULT_CODE = 0;

   public TunnelException(String code, String message) {
      super(message);
      this.code = code;
      this.message = message;
   }

   @Override
   public final String getMessage() {
      return this.message;
   }
}
