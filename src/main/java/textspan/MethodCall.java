/*
 * One class serves several roles, and each constructor fills only the fields its role uses: the
 * four-argument one for a method call (kind 11) or the sequence store, the channel one for the
 * method-channel handler, and the connector one for the HTTPS client with kind 20. Fields of the
 * other roles stay null. onMessage decodes with the channel's codec and answers through reply;
 * execute runs one control request under a deadline scheduled on the deadlines executor.
 */
package textspan;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import app.tunnel.Awg2ControlRequest;
import app.tunnel.Awg2ControlResponse;
import app.tunnel.PresenceException;
import function.Consumer;
import kotlin.jvm.functions.Function2;
import messaging.BinaryReplyHandler;
import messaging.ChannelStreamHandler;
import messaging.MessageCodec;
import messaging.MethodCallHandler;
import results.MethodResult;

/**
 * Role chosen by kind: 11 a method call (method and arguments), 12 the handler a method channel
 * registers, 19 the per-key presence sequence store, 20 the HTTPS client of control requests.
 */
public final class MethodCall implements ChannelStreamHandler {
    public static final Object Companion = new Object();
    /** The largest control response body that is read, in bytes. */
    public static final int MAX_RESPONSE_BYTES = 1024 * 1024;

    public final int kind;
    public String method;
    public Object arguments;
    public SpannedText channel;
    public MethodCallHandler handler;
    public Object sequenceReader;
    public Object sequenceWriter;
    public Consumer connector;
    public ScheduledExecutorService deadlines;

    public MethodCall(Object first, Object second, int kind, boolean unused) {
        this.kind = kind;
        if (kind == 11) {
            this.method = (String) first;
            this.arguments = second;
        } else {
            this.sequenceReader = first;
            this.sequenceWriter = second;
        }
    }

    public MethodCall(int kind, SpannedText channel, MethodCallHandler handler) {
        this.kind = kind;
        this.channel = channel;
        this.handler = handler;
    }

    public MethodCall(Consumer connector, ScheduledExecutorService deadlines) {
        this.kind = 20;
        this.connector = connector;
        this.deadlines = deadlines;
    }

    // Reads the last sequence stored for the key, stores the next one and returns it.
    public long nextSequence(String key) {
        // Reads through sequenceReader, which must give a Number; e.g. a stored 41 yields 42,
        // which sequenceWriter must confirm with true, or an IllegalStateException is thrown and
        // nothing is returned.
        long next = ((Number) ((Consumer) sequenceReader).accept(key)).longValue() + 1;
        if (!(Boolean) ((Function2) sequenceWriter).invoke(key, next)) throw new IllegalStateException("Check failed.");
        return next;
    }

    // A call from the Dart side: decoded, handed to the handler, and answered once in an envelope.
    @Override
    public void onMessage(ByteBuffer message, BinaryReplyHandler reply) {
        // The codec is whatever the channel holds in language; decoding failures land in the catch
        // below.
        MessageCodec codec = (MessageCodec) channel.language;
        try {
            handler.onMethodCall(codec.decodeMethodCall(message), new MethodResult() {
                @Override
                public void success(Object result) {
                    reply.reply(codec.encodeSuccessEnvelope(result));
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    reply.reply(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
                }

                @Override
                public void notImplemented() {
                    // A null reply is how the caller is told the method is not implemented.
                    reply.reply(null);
                }
            });
        } catch (Exception e) {
            // Exceptions thrown while decoding or inside the handler become an error envelope with
            // code "error" and the exception's message.
            reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
        }
    }

    // Sends the request over the connector's connection; the whole exchange is cut off when the
    // read timeout runs out, and a body over MAX_RESPONSE_BYTES throws PresenceException.
    public Awg2ControlResponse execute(Awg2ControlRequest request) throws java.io.IOException {
        HttpsURLConnection connection = (HttpsURLConnection) connector.accept(request.url);
        // The connect and read timeouts each bound a single step, so this scheduled disconnect
        // also caps the whole exchange; e.g. with 5000 ms, a server that keeps trickling bytes is
        // disconnected once 5000 ms have passed.
        ScheduledFuture<?> deadline = deadlines.schedule(connection::disconnect, request.readTimeoutMs, TimeUnit.MILLISECONDS);
        try {
            connection.setRequestMethod(request.method);
            connection.setConnectTimeout(request.readTimeoutMs);
            connection.setReadTimeout(request.readTimeoutMs);
            if (request.bearer != null) connection.setRequestProperty("Authorization", "Bearer " + request.bearer);
            if (request.body != null) {
                // A body turns on output and is sent as JSON; closing the stream finishes the
                // write before the status is read.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(request.body);
                }
            }
            int statusCode = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, which may be null, hence
            // the null check; an error status is still returned, not thrown.
            InputStream stream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (stream != null) {
                try (InputStream input = stream) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = input.read(buffer)) >= 0; ) {
                        // Checked before each write: with 1,048,000 bytes held, a further
                        // 8192-byte read would pass 1,048,576 and throws, while a body of exactly
                        // 1,048,576 bytes is kept.
                        if (body.size() + read > MAX_RESPONSE_BYTES) throw new PresenceException();
                        body.write(buffer, 0, read);
                    }
                }
            }
            return new Awg2ControlResponse(body.toString("UTF-8"), statusCode);
        } finally {
            // Runs on every path, PresenceException included; cancel(false) stops a deadline that
            // has not fired yet without interrupting one that is running.
            deadline.cancel(false);
            connection.disconnect();
        }
    }
}
