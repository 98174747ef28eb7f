/*
 * Turns a binary reply to a key event into a handled flag for the responder. A reply is handled
 * when its first byte, read after rewinding, is nonzero. A null reply is logged and reported as
 * not handled.
 */
package ralrilor;

import messaging.BinaryReplyHandler;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class KeyReplyCallback implements BinaryReplyHandler {
    public final RalriLorResponder embedder;

    public KeyReplyCallback(RalriLorResponder embedder) {
        this.embedder = embedder;
    }

    @Override
    public final void reply(ByteBuffer reply) {
        Boolean handled = Boolean.FALSE;

        if (reply != null) {
            ((Buffer)reply).rewind();
            // An empty buffer keeps the default false instead of reading past its end.
            if (reply.capacity() != 0) {
                handled = reply.get() != 0;
            }

            boolean isHandled = handled;
            embedder.onKeyEventHandled(isHandled);
        } else {
            Log.w("RalriLorResponder", "A null reply was received when sending a key event to the framework.");

            embedder.onKeyEventHandled(false);
        }
    }
}
