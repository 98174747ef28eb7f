/*
 * Holds the state of one running tunnel session and builds telemetry snapshots from it.
 * readTelemetry takes the device's lock, asks the Go backend for the device's config text and
 * parses byte counters and handshake times from it. It then records the delay to the first
 * handshake once, and combines all of this with the latest latency sample and the physical network
 * context into a TunnelTelemetry. The atomic fields let the connected flag and the one-time
 * latency record be read and set from several threads.
 */
package app.tunnel;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.amnezia.awg.GoBackend;
import text.LineIterator;
import app.stats.LatencyStore;
import app.checks.Checks;
import app.model.Failure;
import app.result.ResultUtils;
import app.text.StringUtils;

public final class TunnelSession {
    public final String sessionId;
    public final NetworkContext physicalContext;
    public final VpnRequestContext requestContext;
    /**
     * A handle of -1 means there is no backend device; readTelemetry then reports zero counters
     * and transportReady false.
     */
    public final TunnelDevice tunnelHandle;
    /**
     * Subtracted from SystemClock.elapsedRealtime, so it must come from that same clock for the
     * recorded delay to be meaningful.
     */
    public final long startedAtMillis;
    public final StateUpdater callback;
    public final AtomicBoolean connected;
    /**
     * Holds -1 until the first handshake is seen; after that it holds the capped milliseconds from
     * session start to that handshake.
     */
    public final AtomicInteger probeLatencyMs;
    public final LatencyStore statsRef;
    public Thread thread;

    /**
     * requestContext and callback are not checked and may be null; the atomics and the latency
     * store are created before the checks run.
     */
    public TunnelSession(String sessionId, NetworkContext physicalContext,
                         VpnRequestContext requestContext, TunnelDevice transport,
                         long startedAtMillis, StateUpdater callback) {
        this.connected = new AtomicBoolean(false);
        this.probeLatencyMs = new AtomicInteger(-1);
        this.statsRef = new LatencyStore();
        Checks.checkNotNull(sessionId, "sessionId");
        Checks.checkNotNull(physicalContext, "physicalContext");
        Checks.checkNotNull(transport, "transport");
        this.sessionId = sessionId;
        this.physicalContext = physicalContext;
        this.requestContext = requestContext;
        this.tunnelHandle = transport;
        this.startedAtMillis = startedAtMillis;
        this.callback = callback;

    }

    public final TunnelTelemetry readTelemetry() {
        TransportCounters counters;
        // Holding the device's monitor keeps the handle read and the backend query together, and
        // serializes them with any other code that locks the same object.
        synchronized (tunnelHandle) {
            int handle = tunnelHandle.handle;
            if (handle == -1) {
                counters = new TransportCounters(0L, 0L, 0L);
            } else {
                Object config;
                try {
                    config = GoBackend.awgGetConfig(handle);
                } catch (Throwable error) {
                    config = ResultUtils.failure(error);
                }

                // A failed backend call yields a failure marker instead of the config text
                String raw = (String) (config instanceof Failure ? null : config);
                // This covers both a failed call and a null return from the backend; either way,
                // all counters read as zero.
                if (raw == null) {
                    counters = new TransportCounters(0L, 0L, 0L);
                } else {
                    long rx = 0L;
                    long tx = 0L;
                    long handshakeSec = 0L;
                    long handshakeNsec = 0L;
                    LineIterator lines = new LineIterator(raw);

                    // Sum the byte counters and keep the latest handshake over all peers
                    while (lines.hasNext()) {
                        String line = lines.next();
                        long value;
                        Long parsed;
                        if (StringUtils.startsWith(line, "rx_bytes=")) {
                            // A value that does not parse as a long counts as 0 rather than
                            // stopping the parse.
                            parsed = StringUtils.toLongOrNull(StringUtils.substringAfter(line, '='));
                            value = parsed != null ? parsed.longValue() : 0L;
                            // Byte counters add up across lines: rx_bytes=100 followed by
                            // rx_bytes=50 gives rx 150.
                            rx += value;
                        } else if (line.startsWith("tx_bytes=")) {
                            parsed = StringUtils.toLongOrNull(StringUtils.substringAfter(line, '='));
                            value = parsed != null ? parsed.longValue() : 0L;
                            tx += value;
                        } else if (line.startsWith("last_handshake_time_sec=")) {
                            parsed = StringUtils.toLongOrNull(StringUtils.substringAfter(line, '='));
                            value = parsed != null ? parsed.longValue() : 0L;
                            handshakeSec = Math.max(handshakeSec, value);
                        } else if (line.startsWith("last_handshake_time_nsec=")) {
                            parsed = StringUtils.toLongOrNull(StringUtils.substringAfter(line, '='));
                            value = parsed != null ? parsed.longValue() : 0L;
                            handshakeNsec = Math.max(handshakeNsec, value);
                        }
                    }

                    // Example: sec 12 and nsec 345000000 give 12*1000 + 345 = 12345 ms. A seconds
                    // value of 0 means no handshake and yields 0 whatever the nanoseconds.
                    long lastHandshakeMillis = handshakeSec > 0L ? handshakeSec * 1000L + handshakeNsec / 1000000L : 0L;
                    counters = new TransportCounters(rx, tx, lastHandshakeMillis);
                }
            }
        }

        // Records once the time from session start to the first handshake
        if (counters.lastHandshakeAtMillis > 0L && probeLatencyMs.get() < 0) {
            // Capped at 9999 so the int cast cannot overflow. A start of 1000 and a clock of 4500
            // give 3500, while a clock of 20000 gives 9999.
            int elapsed = (int) ResultUtils.coerceAtMost(SystemClock.elapsedRealtime() - startedAtMillis, 9999L);
            // compareAndSet from -1 lets only the first caller store a value, even if two threads
            // pass the get() check at the same time.
            probeLatencyMs.compareAndSet(-1, elapsed);
        }

        // The latency sample is used only while connected and the device handle is live; otherwise
        // the telemetry carries latency -1 and measured time 0.
        TunnelLatencySample sample = connected.get() && tunnelHandle.handle != -1 ? (TunnelLatencySample) statsRef.holder.get() : null;
        return new TunnelTelemetry(sessionId, counters.rxBytes, counters.txBytes, tunnelHandle.handle != -1, counters.lastHandshakeAtMillis, sample != null ? sample.latencyMs : -1, physicalContext.transport, physicalContext.identity, sample != null ? sample.measuredAtMillis : 0L, requestContext);
    }
}
