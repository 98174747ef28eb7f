// Stand-in for the Flutter embedding's MessageCodec (the value codec of a message channel).
package messaging;

import java.nio.ByteBuffer;

public interface ValueEncoder {
    ByteBuffer encode(Object message);

    Object decode(ByteBuffer message);
}
