// Stand-in for the Flutter embedding's reply handlers: kind 0 is a message channel's
// (the reply is decoded with the channel's codec), kind 1 a method channel's (the envelope is
// decoded into success, error or not implemented).
package messaging;

import java.nio.ByteBuffer;

import app.platform.channel.PlatformBridge;
import results.MethodResult;
import textspan.SpannedText;

public final class ChannelReplyWrapper implements BinaryReplyHandler {
    public final int kind;
    public final Object channel;
    public final Object callback;

    public ChannelReplyWrapper(int kind, Object channel, Object callback) {
        this.kind = kind;
        this.channel = channel;
        this.callback = callback;
    }

    @Override
    public void reply(ByteBuffer reply) {
        if (kind == 0) {
            ((ReplyCallback) callback).reply(((ValueEncoder) ((PlatformBridge) channel).storage).decode(reply));
            return;
        }
        MethodResult result = (MethodResult) callback;
        if (reply == null) {
            result.notImplemented();
            return;
        }
        try {
            result.success(((MessageCodec) ((SpannedText) channel).language).decodeEnvelope(reply));
        } catch (MessageCodec.FlutterError e) {
            result.error(e.code, e.getMessage(), e.details);
        }
    }
}
