// Stand-in for the Flutter embedding's MethodCodec.
package messaging;

import java.nio.ByteBuffer;

import textspan.MethodCall;

public interface MessageCodec {
    ByteBuffer encodeMethodCall(MethodCall call);

    MethodCall decodeMethodCall(ByteBuffer message);

    ByteBuffer encodeSuccessEnvelope(Object result);

    ByteBuffer encodeErrorEnvelope(String code, String message, Object details);

    // Returns the result; an error envelope is thrown as a FlutterError.
    Object decodeEnvelope(ByteBuffer envelope);

    final class FlutterError extends RuntimeException {
        public final String code;
        public final Object details;

        public FlutterError(String code, String message, Object details) {
            super(message);
            this.code = code;
            this.details = details;
        }
    }
}
