// Stand-in for the Flutter embedding's BinaryMessenger.BinaryMessageHandler.
package messaging;

import java.nio.ByteBuffer;

public interface ChannelStreamHandler {
    void onMessage(ByteBuffer message, BinaryReplyHandler reply);
}
