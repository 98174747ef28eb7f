/*
 * Records connection attempts for the active request ticket. Each record holds its stage history,
 * socket flags per IP family, parsed endpoints, failure reason and elapsed time. Every read or
 * write goes through findSession, which returns only the newest unfinished record whose ticket
 * equals activeId, so updates for any other ticket, or for a finished record, are dropped without
 * error. Writers synchronize on the tracker, and finish or fail closes a record so later calls no
 * longer see it. Elapsed times are clock readings minus the record's startElapsedMs, clamped at
 * zero.
 */
package app.tunnel;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import kotlin.collections.ArrayDeque;
import app.checks.Checks;
import text.LineIterator;
import app.text.StringUtils;
import functions.Supplier;
import app.util.CollectionUtils;
import functions.Supplier;

public final class ConnectionTracker {
    public final Supplier clock;
    public final Supplier timer;
    public final Supplier counter;
    /**
     * Records are kept in insertion order, and findSession scans from the tail, so the newest
     * match wins.
     */
    public final ArrayDeque sessions;
    /**
     * Only records under this ticket are visible; when it is null or differs from the caller's
     * ticket, every lookup returns null.
     */
    public RequestTicket activeId;

    public ConnectionTracker() {
        ElapsedRealtimeClock androidClock = ElapsedRealtimeClock.CLOCK;
        CurrentTimeSupplier now = CurrentTimeSupplier.CURRENT_TIME;
        ProfileIdTask nextId = new ProfileIdTask(1);
        this.clock = androidClock;
        this.timer = now;
        this.counter = nextId;
        this.sessions = new ArrayDeque();
    }

    /**
     * Bits 4, 8 and 16 of i turn the matching Boolean into null, and null means that field is left
     * unchanged. Example: i = 12 sets bits 4 and 8, so available and isProtected are skipped and
     * only bound is written.
     */
    public static void updateSocketState(ConnectionTracker tracker, RequestTicket requestTicket, IpFamily ipFamily, Boolean bool, Boolean bool2, Boolean bool3, int i) {
        Boolean available = (i & 4) != 0 ? null : bool;
        Boolean isProtected = (i & 8) != 0 ? null : bool2;
        Boolean bound = (i & 16) != 0 ? null : bool3;
        // Locks the tracker itself, which is the same monitor the synchronized instance methods
        // use.
        synchronized (tracker) {
            ConnectionRecord attempt = tracker.findSession(requestTicket);
            if (attempt != null) {
                // Any family other than IPV4 updates the ipv6 state.
                SocketState socket = ipFamily == IpFamily.IPV4 ? attempt.ipv4 : attempt.ipv6;
                if (available != null) {
                    socket.available = available;
                }
                if (isProtected != null) {
                    socket.isProtected = isProtected;
                }
                if (bound != null) {
                    socket.bound = bound;
                }
            }
        }
    }

    public final synchronized void fail(RequestTicket requestTicket, FailureReason failureReason) {
        ConnectionRecord attempt = findSession(requestTicket);
        if (attempt != null) {
            attempt.reason = failureReason;
            // The reason is set before finish because finish marks the record finished, after
            // which findSession would no longer return it.
            finish(requestTicket);
        }
    }

    /**
     * Maps the active record's current stage to a cause, and z turns PREPARE and RUNTIME failures
     * into NETWORK_FAILED. With no record the stage defaults to COMPLETE, which gives UNKNOWN, as
     * HANDSHAKE and INTERNET also do.
     */
    public final synchronized FailureReason failureReason(RequestTicket requestTicket, boolean z) {
        Stage stage;
        FailureReason failureReason;
        ConnectionRecord attempt = findSession(requestTicket);
        if (attempt != null) {
            stage = attempt.stage;
        } else {
            stage = null;
        }
        Stage stage2 = stage;
        if (stage2 == null) {
            stage2 = Stage.COMPLETE;
        }
        switch (stage2) {
            case PREPARE:
                failureReason = z ? FailureReason.NETWORK_FAILED : FailureReason.UNKNOWN;
                break;
            case RUNTIME:
                failureReason = z ? FailureReason.NETWORK_FAILED : FailureReason.RUNTIME_INVALID;
                break;
            case CHANNEL:
            case NATIVE_START:
                failureReason = FailureReason.NATIVE_START_FAILED;
                break;
            case SOCKET_PROTECT:
                failureReason = FailureReason.SOCKET_PROTECT_FAILED;
                break;
            case SOCKET_BIND:
                failureReason = FailureReason.SOCKET_BIND_FAILED;
                break;
            default:
                failureReason = FailureReason.UNKNOWN;
                break;
        }
        return failureReason;
    }

    public final synchronized void finish(RequestTicket requestTicket) {
        ConnectionRecord attempt = findSession(requestTicket);
        if (attempt != null) {
            long now = ((Number) this.clock.get()).longValue();
            // Clamped at zero so that a clock reading behind the start never stores a negative
            // duration. finishedElapsedMs holds this duration, not a clock reading.
            long dt = now - attempt.startElapsedMs;
            if (dt < 0) {
                dt = 0;
            }
            attempt.finishedElapsedMs = dt;
            attempt.finished = true;
        }
    }

    /**
     * Tokens from LineIterator that start with endpoint= are counted, up to a cap of 65535. The
     * trimmed text after the '=' is kept when it is valid and new, up to three endpoints in order.
     * Example: endpoint=a, endpoint=a, endpoint=bad, endpoint=b, where bad is invalid, gives count
     * 4 and endpoints [a, b].
     */
    public final synchronized void applySettings(RequestTicket requestTicket, String str) {
        Checks.checkNotNullParameter(str, "settings");
        ConnectionRecord attempt = findSession(requestTicket);
        if (attempt != null) {
            List endpoints = new ArrayList();
            int count = 0;
            LineIterator tokens = new LineIterator(str);
            while (tokens.hasNext()) {
                String token = tokens.next();
                if (StringUtils.startsWith(token, "endpoint=")) {
                    count++;
                    if (count > 65535) {
                        count = 65535;
                    }
                    String endpoint = StringUtils.substringAfter(token, '=');
                    CharSequence endpointText = StringUtils.trim(endpoint);
                    endpoint = endpointText.toString();
                    if (endpoints.size() < 3 && VpnPolicy.isValidEndpoint(endpoint) && !endpoints.contains(endpoint)) {
                        endpoints.add(endpoint);
                    }
                }
            }
            attempt.endpointCount = count;
            // Replaces any earlier endpoint list; the count still includes invalid and duplicate
            // entries.
            attempt.endpoints = CollectionUtils.toList(endpoints);
        }
    }

    public final synchronized void advanceStage(RequestTicket requestTicket, Stage stage) {
        ConnectionRecord attempt = findSession(requestTicket);
        if (attempt != null) {
            // Repeating the current stage adds no milestone, so each entry marks a real
            // transition.
            if (attempt.stage != stage) {
                attempt.stage = stage;
                long now = ((Number) this.clock.get()).longValue();
                long dt = now - attempt.startElapsedMs;
                if (dt < 0) {
                    dt = 0;
                }
                attempt.milestones.add(new Milestone(stage, dt));
                // The oldest entries are dropped first, which keeps the last eight transitions.
                while (attempt.milestones.size() > 8) {
                    attempt.milestones.remove(0);
                }
            }
        }
    }

    /**
     * Not synchronized itself; its callers already hold the tracker lock.
     */
    public final ConnectionRecord findSession(RequestTicket requestTicket) {
        ConnectionRecord attempt;
        if (requestTicket == null || !Checks.areEqual(this.activeId, requestTicket)) {
            attempt = null;
        } else {
            ArrayDeque recordList = this.sessions;
            ListIterator iterator = recordList.listIterator(recordList.size());
            while (true) {
                if (!iterator.hasPrevious()) {
                    attempt = null;
                    break;
                }
                Object previous = iterator.previous();
                ConnectionRecord snapshot = (ConnectionRecord) previous;
                // Finished records are skipped, so after finish or fail the same ticket finds an
                // earlier unfinished record, if there is one, or null.
                if (Checks.areEqual(snapshot.ticket, requestTicket) && !snapshot.finished) {
                    attempt = snapshot;
                    break;
                }
            }
        }
        return attempt;
    }
}
