// Stand-in for the Flutter embedding's standard codecs (StandardMessageCodec and
// StandardMethodCodec): the same binary format, values little-endian and aligned.
package messaging;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import textspan.MethodCall;

public final class DefaultCodec implements MessageCodec, ValueEncoder {
    public static final DefaultCodec INSTANCE = new DefaultCodec();

    @Override
    public ByteBuffer encode(Object message) {
        if (message == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, message);
        return wrap(out);
    }

    @Override
    public Object decode(ByteBuffer message) {
        if (message == null) return null;
        message.order(ByteOrder.LITTLE_ENDIAN);
        // Bytes left over after the value are ignored here, while Flutter's StandardMessageCodec
        // rejects them as a corrupted message.
        return read(message);
    }

    @Override
    public ByteBuffer encodeMethodCall(MethodCall call) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, call.method);
        write(out, call.arguments);
        return wrap(out);
    }

    @Override
    public MethodCall decodeMethodCall(ByteBuffer message) {
        message.order(ByteOrder.LITTLE_ENDIAN);
        Object method = read(message);
        Object arguments = read(message);
        if (!(method instanceof String) || message.hasRemaining())
            throw new IllegalArgumentException("Method call corrupted");
        return new MethodCall((String) method, arguments, 11, false);
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        write(out, result);
        return wrap(out);
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        write(out, code);
        write(out, message);
        write(out, details);
        return wrap(out);
    }

    @Override
    public Object decodeEnvelope(ByteBuffer envelope) {
        envelope.order(ByteOrder.LITTLE_ENDIAN);
        byte flag = envelope.get();
        if (flag == 0) return read(envelope);
        // Any nonzero flag is read as an error here, with no check of the field types or of
        // leftover bytes, while Flutter's StandardMethodCodec rejects such an envelope as
        // corrupted.
        Object code = read(envelope), message = read(envelope), details = read(envelope);
        throw new FlutterError((String) code, (String) message, details);
    }

    private static ByteBuffer wrap(ByteArrayOutputStream out) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(out.size());
        buffer.put(out.toByteArray());
        return buffer;
    }

    private static void align(ByteArrayOutputStream out, int alignment) {
        while (out.size() % alignment != 0) out.write(0);
    }

    private static void writeSize(ByteArrayOutputStream out, int size) {
        if (size < 254) {
            out.write(size);
        } else if (size <= 0xffff) {
            out.write(254);
            out.write(size & 0xff);
            out.write(size >>> 8);
        } else {
            out.write(255);
            for (int i = 0; i < 4; i++) out.write(size >>> (8 * i));
        }
    }

    private static void writeLong(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write((int) (value >>> (8 * i)));
    }

    private static void write(ByteArrayOutputStream out, Object value) {
        if (value == null) {
            out.write(0);
        } else if (value instanceof Boolean) {
            out.write((Boolean) value ? 1 : 2);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            out.write(3);
            writeLong(out, ((Number) value).intValue(), 4);
        } else if (value instanceof Long) {
            out.write(4);
            writeLong(out, (Long) value, 8);
        } else if (value instanceof Float || value instanceof Double) {
            out.write(6);
            align(out, 8);
            writeLong(out, Double.doubleToLongBits(((Number) value).doubleValue()), 8);
        } else if (value instanceof CharSequence) {
            byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
            out.write(7);
            writeSize(out, bytes.length);
            out.write(bytes, 0, bytes.length);
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            out.write(8);
            writeSize(out, bytes.length);
            out.write(bytes, 0, bytes.length);
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            out.write(12);
            writeSize(out, list.size());
            for (Object item : list) write(out, item);
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            out.write(13);
            writeSize(out, map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                write(out, entry.getKey());
                write(out, entry.getValue());
            }
        } else {
            // A BigInteger or a typed array such as int[] is rejected here, while Flutter's codec
            // writes each under its own type byte.
            throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
        }
    }

    private static int readSize(ByteBuffer buffer) {
        int size = buffer.get() & 0xff;
        if (size < 254) return size;
        if (size == 254) return buffer.getShort() & 0xffff;
        return buffer.getInt();
    }

    private static void align(ByteBuffer buffer, int alignment) {
        int mod = buffer.position() % alignment;
        if (mod != 0) buffer.position(buffer.position() + alignment - mod);
    }

    private static Object read(ByteBuffer buffer) {
        if (!buffer.hasRemaining()) throw new IllegalArgumentException("Message corrupted");
        int type = buffer.get();
        switch (type) {
            case 0: return null;
            case 1: return true;
            case 2: return false;
            case 3: return buffer.getInt();
            case 4: return buffer.getLong();
            case 6: align(buffer, 8); return buffer.getDouble();
            case 5:
            case 7: {
                byte[] bytes = new byte[readSize(buffer)];
                buffer.get(bytes);
                String text = new String(bytes, StandardCharsets.UTF_8);
                return type == 5 ? new java.math.BigInteger(text, 16) : text;
            }
            case 8: {
                byte[] bytes = new byte[readSize(buffer)];
                buffer.get(bytes);
                return bytes;
            }
            case 12: {
                int size = readSize(buffer);
                List<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) list.add(read(buffer));
                return list;
            }
            case 13: {
                int size = readSize(buffer);
                Map<Object, Object> map = new java.util.LinkedHashMap<>();
                for (int i = 0; i < size; i++) map.put(read(buffer), read(buffer));
                return map;
            }
            // Typed-array tags end up here as corrupted, while Flutter's codec reads them back as
            // arrays.
            default: throw new IllegalArgumentException("Message corrupted");
        }
    }
}
