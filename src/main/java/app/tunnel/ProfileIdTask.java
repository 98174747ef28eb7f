/*
 * Supplier whose mode picks the value: mode 0 gives an empty not-connected presence payload, mode
 * 1 a short random identifier, and any other mode a monotonic millisecond count.
 */
package app.tunnel;

import java.util.UUID;
import app.checks.Checks;
import app.text.StringUtils;
import functions.Supplier;

public final class ProfileIdTask implements Supplier {
    public final int mode;

    public ProfileIdTask(int i) {
        this.mode = i;
    }

    @Override
    public final Object get() {
        switch (mode) {
            case 0: {
                return new Awg2PresencePayload(null, false);
            }

            case 1: {
                // Random UUID without dashes, cut to its first 12 characters
                String id = UUID.randomUUID().toString();
                Checks.checkNotNullExpressionValue(id, "toString(...)");
                // Copies the text between dashes into the builder and skips each dash; a
                // 36-character UUID with four dashes becomes 32 hex characters.
                int index = StringUtils.indexOf(id, "-", 0, false);
                if (index >= 0) {
                    int capacity = id.length() - 1;
                    if (capacity < 0) {
                        throw new OutOfMemoryError();
                    }
                    StringBuilder builder = new StringBuilder(capacity);
                    int start = 0;
                    do {
                        builder = builder.append(id, start, index).append("");
                        start = index + 1;
                        if (index >= id.length()) {
                            break;
                        }
                        index = StringUtils.indexOf(id, "-", start, false);
                    } while (index > 0);
                    id = builder.append(id, start, id.length()).toString();
                    Checks.checkNotNullExpressionValue(id, "toString(...)");
                }
                // Keeps only the first 12 characters of the dash-free id.
                return StringUtils.take(id, 12);
            }

            default: {
                // nanoTime divided by 1,000,000 gives milliseconds from an arbitrary origin,
                // usable only for measuring intervals.
                return System.nanoTime() / 1000000;
            }
        }
    }

}
