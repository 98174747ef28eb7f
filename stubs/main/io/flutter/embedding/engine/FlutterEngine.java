// Stand-in for the Flutter engine: no Dart VM runs. Its messenger carries channel messages both
// ways: the platform's handlers get what the Dart side sends (dispatchFromDart, handled on the
// main looper as the engine does), and what the platform sends goes to the Dart side's handler.
package io.flutter.embedding.engine;

import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

import messaging.BinaryMessenger;
import messaging.BinaryReplyHandler;
import messaging.ChannelStreamHandler;
import textspan.FlutterDirProvider;

public class FlutterEngine {
    private final ConcurrentHashMap<String, ChannelStreamHandler> handlers = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Plays the Dart side: receives what the platform sends; null drops it. */
    public volatile BinaryMessenger dartSide;

    private final BinaryMessenger messenger = new BinaryMessenger() {
        @Override
        public void send(String channel, ByteBuffer message, BinaryReplyHandler callback) {
            BinaryMessenger dart = dartSide;
            if (message != null) message.flip();
            BinaryReplyHandler reply = callback != null ? flipped(callback) : ignored -> { };
            if (dart == null) reply.reply(null);
            else dart.send(channel, message, reply);
        }

        @Override
        public void setMessageHandler(String channel, ChannelStreamHandler handler) {
            if (handler == null) handlers.remove(channel);
            else handlers.put(channel, handler);
        }

        @Override
        public void setMessageHandler(String channel, ChannelStreamHandler handler, FlutterDirProvider taskQueue) {
            setMessageHandler(channel, handler);
        }
    };

    public BinaryMessenger getDartExecutor() {
        return messenger;
    }

    /** Delivers a message from the Dart side to the platform's handler of the channel. */
    public void dispatchFromDart(String channel, ByteBuffer message, BinaryReplyHandler reply) {
        mainHandler.post(() -> {
            ChannelStreamHandler handler = handlers.get(channel);
            if (message != null) message.flip();
            if (handler == null) reply.reply(null);
            else handler.onMessage(message, flipped(reply));
        });
    }

    // Codecs leave a buffer's position at its end, as the engine reads it; the receiver reads
    // from the start.
    private static BinaryReplyHandler flipped(BinaryReplyHandler reply) {
        return buffer -> {
            if (buffer != null) buffer.flip();
            reply.reply(buffer);
        };
    }
}
