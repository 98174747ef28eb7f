/*
 * Supplier that reports one fixed error to a MethodResult sink and returns Empty.INSTANCE. The tag
 * given at construction picks the error: 0 reports response_too_large, 1 reports
 * network_unavailable, and any other value reports routing_unavailable, each with a user-facing
 * message and null details.
 */
package app.tunnel;

import core.Empty;
import functions.Supplier;
import results.MethodResult;

public final class ErrorReporter implements Supplier {
    public final int $tag;
    public final MethodResult sink;

    public ErrorReporter(MethodResult sink, int tag) {
        this.$tag = tag;
        this.sink = sink;
    }

    @Override
    public final Object get() {
        // The tag is fixed per instance, so one class serves as three callbacks. An unknown tag
        // falls to the default case instead of failing.
        switch ($tag) {
            case 0: {
                sink.error("response_too_large", "\u041e\u0442\u0432\u0435\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 " +
                        "\u0441\u043b\u0438\u0448\u043a\u043e\u043c \u0431\u043e\u043b\u044c\u0448\u043e\u0439", null);
                return Empty.INSTANCE;
            }
            case 1: {
                sink.error("network_unavailable", "\u0421\u043b\u0443\u0436\u0435\u0431\u043d\u0430\u044f \u0441\u0435\u0442\u044c " +
                        "\u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430", null);
                return Empty.INSTANCE;
            }
            default: {
                sink.error("routing_unavailable", "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c " +
                        "\u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d" +
                        "\u0438\u044f. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0451 " +
                        "\u0440\u0430\u0437.", null);
                return Empty.INSTANCE;
            }
        }
    }
}
