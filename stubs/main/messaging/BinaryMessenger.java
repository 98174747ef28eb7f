// Stand-in for the Flutter embedding's BinaryMessenger.
package messaging;

import java.nio.ByteBuffer;

import textspan.FlutterDirProvider;

/**
 * Lacks Flutter's send overload without a reply callback.
 */
public interface BinaryMessenger {
    void send(String channel, ByteBuffer message, BinaryReplyHandler callback);

    void setMessageHandler(String channel, ChannelStreamHandler handler);

    void setMessageHandler(String channel, ChannelStreamHandler handler, FlutterDirProvider taskQueue);
}
