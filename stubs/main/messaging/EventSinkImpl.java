// Stand-in for the Flutter embedding's EventChannel event sink: each event goes to the Dart side
// as a success envelope on the channel, while this sink is the stream's current one.
package messaging;

import java.util.concurrent.atomic.AtomicReference;

import app.platform.channel.PlatformBridge;
import links.CodeListener;

public final class EventSinkImpl implements CodeListener {
    public final PlatformBridge handler;

    public EventSinkImpl(PlatformBridge handler) {
        this.handler = handler;
    }

    @Override
    public void onCodeReceived(String code) {
        if (((AtomicReference) handler.secondary).get() != this) return;
        PlatformBridge channel = (PlatformBridge) handler.storage;
        ((BinaryMessenger) channel.primary).send((String) channel.secondary, ((MessageCodec) channel.storage).encodeSuccessEnvelope(code), null);
    }
}
