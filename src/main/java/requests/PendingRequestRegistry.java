package requests;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * Connect requests handed from the activity to the service, by request id, and the ids that were
 * cancelled before the service took them. Callers lock on the registry.
 */
public final class PendingRequestRegistry {
    public final LinkedHashMap requests = new LinkedHashMap();
    public final LinkedHashSet usedRequestIds = new LinkedHashSet();

    public synchronized void cancel(String requestId) {
        if (requestId != null && requests.remove(requestId) != null) usedRequestIds.add(requestId);
    }
}
