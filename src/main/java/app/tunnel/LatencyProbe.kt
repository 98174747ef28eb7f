/*
 * Measures round-trip latency to each distinct host named in a ping request over one selected
 * physical network, using ICMP datagram sockets, and reports one result per profile. start checks
 * that the network still matches the request, schedules a 100 ms watchdog and submits one worker
 * job per host. Each job resolves its host, sends up to three echo requests and stores a median
 * measurement. Whichever caller reaches finish first (the last job, the watchdog, a network change
 * or start itself) tears down DNS queries, sockets and jobs and posts a single event to the main
 * handler. State that workers and finish share is kept in concurrent maps, sets and atomics.
 */
package app.tunnel

import android.net.DnsResolver
import android.os.Build
import android.os.CancellationSignal
import android.os.SystemClock
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import results.MethodResult
import app.vpn.config.VpnConfigParser.resolveNetworkSnapshot
import app.network.validateEchoResponse
import net.beltevan.vpn.BeltevanVpnService
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Future
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max

class LatencyProbe(
    val service: VpnConnectionManager,
    @JvmField val request: EndpointPingRequest,
    val networkKey: PhysicalNetworkSelection,
    @JvmField val handler: MethodResult,
) {
    /**
     * Set only by the first finish call to win the compareAndSet; later finish calls return early
     * and checkCancelled throws from then on.
     */
    @JvmField val cancelled = AtomicBoolean(false)
    /**
     * Profiles that share a host are probed once; for example, three profiles on two hosts give
     * two groups and two jobs.
     */
    val profilesByGroup = request.profiles.groupBy { it.host }
    /**
     * The job that brings this to zero calls finish(null).
     */
    @JvmField val pendingGroups = AtomicInteger(profilesByGroup.size)
    /**
     * Keyed by host; finish maps each profile back through its host, and a missing key becomes
     * no_response.
     */
    @JvmField val resultsByGroup = ConcurrentHashMap<String, EndpointPingMeasurement>()
    /**
     * Sockets currently in use; finish closes any still listed, and each attempt also removes and
     * closes its own in its finally block.
     */
    val resources = ConcurrentHashMap.newKeySet<FileDescriptorCloser>()
    val dnsSignals = ConcurrentHashMap.newKeySet<CancellationSignal>()
    val jobs = ConcurrentHashMap.newKeySet<Future<*>>()
    /**
     * The 6 s budget counts from construction, not from start, and caps every per-host deadline.
     */
    val deadlineMillis = SystemClock.elapsedRealtime() + 6_000
    var timeoutTask: ScheduledFuture<*>? = null

    fun start() {
        // The request must carry a non-empty identity, and its identity and transport must equal
        // those of the selected network.
        if (
            networkKey.network == null ||
            request.networkIdentity.isEmpty() ||
            request.networkIdentity != networkKey.context.identity ||
            request.networkTransport != networkKey.context.transport
        ) {
            finish("network_changed")
            return
        }
        // With no profiles, finish runs at once, no watchdog is scheduled and the event has an
        // empty results list.
        if (profilesByGroup.isEmpty()) {
            finish(null)
            return
        }
        // Watchdog that ends the probe once the overall deadline has passed.
        timeoutTask = service.scheduler.scheduleAtFixedRate(
            { if (SystemClock.elapsedRealtime() >= deadlineMillis) finish("timeout") },
            100L,
            100L,
            TimeUnit.MILLISECONDS,
        )
        // Cancellation is checked after submit because finish may have iterated jobs before this
        // job was added.
        for (host in profilesByGroup.keys) {
            if (cancelled.get()) break
            val job = service.workers.submit { probeGroup(host) }
            jobs.add(job)
            if (cancelled.get()) job.cancel(true)
        }
    }

    /**
     * Any throwable, including the InterruptedException from checkCancelled, records no_response
     * for the host, and the counter is still decremented. If finish already ran, the finish call
     * here returns early.
     */
    private fun probeGroup(host: String) {
        try {
            val result = resolveHost(host)
            resultsByGroup[host] = result
        } catch (_: Throwable) {
            resultsByGroup[host] = EndpointPingMeasurement(null, 0L, "no_response", 3)
        }
        if (pendingGroups.decrementAndGet() == 0) finish(null)
    }

    @Throws(InterruptedException::class)
    fun resolveHost(host: String): EndpointPingMeasurement {
        val network = networkKey.network
        // Rejects empty or over-253-character hosts, whitespace or control characters, and URL
        // delimiter characters.
        if (
            host.isEmpty() ||
            host.length > 253 ||
            host.any { it.isWhitespace() || it.isISOControl() } ||
            host.any { it in "/\\@?#%" }
        ) return EndpointPingMeasurement(null, 0L, "invalid_host", 3)
        // With a colon the host must look like an IPv6 literal in lowercase, so "fe80::1" passes
        // and "FE80::1" fails. Otherwise every dot label must be 1 to 63 lowercase letters, digits
        // or hyphens with alphanumeric ends, so "Example.com" and "a..b" fail.
        if (host.contains(':')) {
            if (
                host.count { it == ':' } < 2 ||
                host.any { it !in "0123456789abcdef:." }
            ) return EndpointPingMeasurement(null, 0L, "invalid_host", 3)
        } else if (host.split('.').any { label ->
                label.length !in 1..63 ||
                    !Character.isLetterOrDigit(label.first()) ||
                    !Character.isLetterOrDigit(label.last()) ||
                    label.any { it !in 'a'..'z' && it !in '0'..'9' && it != '-' }
            }) {
            return EndpointPingMeasurement(null, 0L, "invalid_host", 3)
        }

        // Per-host budget is 1.5 s from now, capped by the overall deadline; at 5.2 s into a 6 s
        // budget only 0.8 s remain.
        val icmpDeadline = minOf(deadlineMillis, SystemClock.elapsedRealtime() + 1_500)
        // A host that parses as an address literal skips DNS.
        val literal = runCatching {
            Os.inet_pton(
                if (host.contains(':')) OsConstants.AF_INET6 else OsConstants.AF_INET,
                host,
            )
        }.getOrNull()
        val addresses = when {
            literal != null -> listOf(literal)
            // DnsResolver needs API 29; on older versions a non-literal host ends as no_response.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                val signal = CancellationSignal()
                dnsSignals.add(signal)
                val answer = AtomicReference<List<InetAddress>>(emptyList())
                val done = CountDownLatch(1)
                try {
                    checkCancelled()
                    DnsResolver.getInstance().query(
                        network!!,
                        host,
                        DnsResolver.FLAG_EMPTY,
                        service.probeExecutor,
                        signal,
                        object : DnsResolver.Callback<List<InetAddress>> {
                            override fun onAnswer(value: List<InetAddress>, responseCode: Int) {
                                // Answers that arrive after cancellation are dropped, and errors
                                // just release the latch, so the list stays empty.
                                if (!cancelled.get()) answer.set(value)
                                done.countDown()
                            }

                            override fun onError(error: DnsResolver.DnsException) = done.countDown()
                        },
                    )
                    // If the budget is already spent or the wait times out, the empty list yields
                    // no_response; the finally block cancels the query either way.
                    val dnsTimeout = (icmpDeadline - SystemClock.elapsedRealtime()).coerceAtLeast(0)
                    if (dnsTimeout > 0) done.await(dnsTimeout, TimeUnit.MILLISECONDS)
                    answer.get()
                } finally {
                    signal.cancel()
                    dnsSignals.remove(signal)
                }
            }
            else -> emptyList()
        }
        checkCancelled()
        if (addresses.isEmpty()) return EndpointPingMeasurement(null, 0L, "no_response", 3)

        val attempts = mutableListOf<Int>()
        // Moves on to the next resolved address only after an attempt without a result.
        var addressIndex = 0
        // Exactly three iterations run; those that start past the per-host deadline do nothing but
        // still use up an iteration.
        for (attempt in 0 until 3) {
            checkCancelled()
            if (SystemClock.elapsedRealtime() >= icmpDeadline) continue
            val address = addresses[addressIndex % addresses.size]
            val v6 = address is Inet6Address
            // Addresses that are neither IPv4 nor IPv6 are skipped and count as a failed attempt.
            if (!v6 && address !is Inet4Address) {
                addressIndex++
                continue
            }
            val descriptor = try {
                Os.socket(
                    if (v6) OsConstants.AF_INET6 else OsConstants.AF_INET,
                    OsConstants.SOCK_DGRAM,
                    if (v6) OsConstants.IPPROTO_ICMPV6 else OsConstants.IPPROTO_ICMP,
                )
            } catch (_: ErrnoException) {
                // A socket that cannot be made is an attempt without a result.
                addressIndex++
                continue
            }
            val closer = FileDescriptorCloser(descriptor)
            resources.add(closer)
            val identifier = try {
                checkCancelled()
                // If protectSocket returns false, the attempt yields no sample. Binding ties the
                // socket to the selected network, and non-blocking mode lets recvfrom return
                // EAGAIN instead of waiting.
                if (VpnPolicy.protectSocket(descriptor)) {
                    network!!.bindSocket(descriptor)
                    Os.fcntlInt(
                        descriptor,
                        OsConstants.F_SETFL,
                        Os.fcntlInt(descriptor, OsConstants.F_GETFL, 0) or OsConstants.O_NONBLOCK,
                    )
                    val token = ByteArray(16).also(SecureRandom()::nextBytes)
                    require(attempt in 0 until 65536)
                    // Echo request: type byte, sequence number at 6..7, random payload from byte 8.
                    val packet = ByteArray(24)
                    // Type 128 is the ICMPv6 echo request and 8 the ICMPv4 one; bytes 6 and 7 hold
                    // the attempt number big-endian.
                    packet[0] = (if (v6) 128 else 8).toByte()
                    packet[6] = (attempt ushr 8).toByte()
                    packet[7] = attempt.toByte()
                    System.arraycopy(token, 0, packet, 8, 16)
                    val sendClock = SystemClock.elapsedRealtimeNanos()
                    Os.sendto(descriptor, packet, 0, packet.size, 0, address, 0)
                    // The local port is read after sendto and passed with the attempt number and
                    // token to validateEchoResponse.
                    val localSocket = Os.getsockname(descriptor) as InetSocketAddress
                    // Each round waits at most 450 ms, and never past the per-host deadline.
                    val roundDeadline = minOf(icmpDeadline, SystemClock.elapsedRealtime() + 450)
                    val response = ByteArray(512)
                    val poll = StructPollfd().apply {
                        fd = descriptor
                        events = OsConstants.POLLIN.toShort()
                    }
                    var matchedAtNanos = 0L
                    // Polls run in slices of at most 100 ms so checkCancelled runs between them;
                    // 230 ms left gives 100, 100, 30. coerceAtLeast(1) prevents a negative
                    // timeout, which poll treats as waiting forever.
                    while (matchedAtNanos == 0L) {
                        if (SystemClock.elapsedRealtime() >= roundDeadline) break
                        checkCancelled()
                        val pollTimeout = minOf(100L, roundDeadline - SystemClock.elapsedRealtime())
                            .coerceAtLeast(1L)
                            .toInt()
                        if (Os.poll(arrayOf(poll), pollTimeout) <= 0) continue
                        val sender = InetSocketAddress(0)
                        val received = try {
                            Os.recvfrom(descriptor, response, 0, response.size, 0, sender)
                        } catch (error: ErrnoException) {
                            // EAGAIN and EINTR retry the loop; any other errno reaches the outer
                            // catch and the attempt yields no sample.
                            if (error.errno != OsConstants.EAGAIN && error.errno != OsConstants.EINTR) throw error
                            continue
                        }
                        // Replies from another address, or replies that fail validation, are
                        // ignored until the round deadline.
                        if (
                            sender.address == address &&
                            validateEchoResponse(
                                response = response,
                                length = received,
                                isV6 = v6,
                                localPort = localSocket.port,
                                identifier = attempt,
                                token = token,
                            )
                        ) {
                            checkCancelled()
                            matchedAtNanos = SystemClock.elapsedRealtimeNanos()
                        }
                    }
                    // Nanoseconds are rounded up to milliseconds, so 12,300,000 ns becomes 13 ms;
                    // values outside 1 ns to 1.5 s are discarded.
                    if (matchedAtNanos == 0L) null else {
                        val latency = matchedAtNanos - sendClock
                        if (latency in 1..1_500_000_000L) {
                            max(1, ((latency + 999_999L) / 1_000_000L).toInt())
                        } else null
                    }
                } else null
            } catch (_: ErrnoException) {
                // A failed socket call only counts as an attempt without a result.
                null
            } finally {
                resources.remove(closer)
                closer.close()
            }
            // After a success the next attempt reuses the same address; after a failure it moves
            // to the next address, wrapping around the list.
            if (identifier != null) attempts.add(identifier) else addressIndex++
        }
        checkCancelled()
        // Median: with three samples [12, 15, 40] it is 15; with two samples [20, 31] it is
        // (20+31)/2 = 25, truncated.
        val samples = attempts.filter { it in 1..1_500 }.sorted()
        val latency = when {
            samples.isEmpty() -> null
            samples.size % 2 == 1 -> samples[samples.size / 2]
            else -> {
                val high = samples[samples.size / 2]
                val low = samples[samples.size / 2 - 1]
                max(1, ((high + low) / 2L).toInt())
            }
        }
        // The measurement time is wall-clock time; with no samples the reason is null.
        return if (latency != null) {
            EndpointPingMeasurement(
                latency,
                System.currentTimeMillis(), null, 4,
            )
        } else EndpointPingMeasurement(null, 0L, null, 7)
    }

    /**
     * Throws once the probe is finished, the service is closed, the thread is interrupted or the
     * overall deadline has passed. A network change also triggers finish first, so the event
     * reports network_changed.
     */
    @Throws(InterruptedException::class)
    fun checkCancelled() {
        if (cancelled.get() || service.closed.get() || Thread.currentThread().isInterrupted) {
            throw InterruptedException()
        }
        if (SystemClock.elapsedRealtime() >= deadlineMillis) throw InterruptedException()
        if (!isSameNetwork()) {
            finish("network_changed")
            throw InterruptedException()
        }
    }

    /**
     * Any exception while reading the active network counts as a different network.
     */
    fun isSameNetwork(): Boolean {
        val selected = networkKey
        return runCatching {
            val active = VpnPolicy.activeNetwork()
            val resolved = resolveNetworkSnapshot(service.appContext, active)
            resolved.network == selected.network && resolved.context == selected.context
        }.getOrDefault(false)
    }

    /**
     * The reason is worked out before the compareAndSet, so every caller queries the network, even
     * those that then return early.
     */
    fun finish(overrideReason: String? = null, keepResults: Boolean = false) {
        val reason = overrideReason ?: if (!isSameNetwork()) "network_changed" else null
        if (!cancelled.compareAndSet(false, true)) return
        timeoutTask?.cancel(false)
        dnsSignals.forEach { it.cancel() }
        resources.forEach { it.close() }
        jobs.forEach { it.cancel(true) }
        // Clears currentAttempt only while it still refers to this probe, retrying the CAS, and
        // stops as soon as another attempt is installed.
        while (!service.currentAttempt.compareAndSet(this, null)) {
            if (service.currentAttempt.get() !== this) break
        }
        // Results follow request.profiles order, one entry per profile, even when profiles share a
        // host. Any reason overrides stored measurements unless keepResults is set.
        val results = request.profiles.map { profile ->
            val measurement = when {
                reason != null && !keepResults -> EndpointPingMeasurement(null, 0L, reason, 3)
                else -> resultsByGroup[profile.host]
                    ?: EndpointPingMeasurement(null, 0L, reason ?: "no_response", 3)
            }
            // A profile is reachable only with a positive latency; otherwise its reason is
            // reported, and that reason can be null.
            val latency = measurement.latencyMs?.takeIf { it > 0 }
            buildMap<String, Any?> {
                put("profileId", profile.profileId)
                put("configFingerprint", profile.configFingerprint)
                put("status", if (latency != null) "reachable" else "unknown")
                put("measuredAtMillis", if (latency != null) measurement.measuredAtMillis else 0L)
                if (latency != null) put("latencyMs", latency) else put("reason", measurement.reason)
            }
        }
        val event = mapOf(
            "requestId" to request.requestId,
            "networkIdentity" to request.networkIdentity,
            "networkTransport" to request.networkTransport,
            "method" to "icmp",
            "results" to results,
        )
        // The event is posted to the main handler because finish can run on a worker or scheduler
        // thread.
        service.mainHandler.post(DispatchTask(2, this, event))
    }
}
