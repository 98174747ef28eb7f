// Stand-in for the device's datagram ICMP ("ping") sockets, whose system calls Robolectric leaves
// empty: an echo request sent to an address is answered by that address after 50 ms, as a remote
// host would. As on Linux, the socket gets its local port on the first send, and the reply is the
// request with the echo-reply type and that port as identifier. inet_pton parses address
// literals. Every other descriptor is left as Robolectric has it.
package standin;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructPollfd;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import libcore.io.Linux;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = Linux.class, minSdk = 26, isInAndroidSdk = false)
public class StandInLinux extends ShadowLinux {
    /** Delays in ms of the next echo replies, one each, as a test's own call sets them; a negative one sends none. */
    public static final Queue<Long> DELAYS = new ConcurrentLinkedQueue<>();
    /** Addresses whose echo replies come from another address, as a test's own call sets them. */
    public static final Map<InetAddress, InetAddress> ANSWERED_BY = new ConcurrentHashMap<>();
    private static final Map<FileDescriptor, PingSocket> SOCKETS = new ConcurrentHashMap<>();
    private static final AtomicInteger PORTS = new AtomicInteger(32768);
    private static final ScheduledExecutorService REMOTE = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "icmp-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private static final class PingSocket {
        final boolean v6;
        final FileInputStream descriptor;
        final Queue<Object[]> replies = new ConcurrentLinkedQueue<>();
        int port;
        int flags;

        PingSocket(boolean v6, FileInputStream descriptor) {
            this.v6 = v6;
            this.descriptor = descriptor;
        }
    }

    @Implementation
    protected InetAddress inet_pton(int family, String address) {
        boolean v6 = family == OsConstants.AF_INET6;
        if (v6 ? !address.contains(":") : !address.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)")) return null;
        try {
            InetAddress parsed = InetAddress.getByName(address);
            return v6 == parsed instanceof Inet6Address ? parsed : null;
        } catch (UnknownHostException e) {
            return null;
        }
    }

    // The socket is a real descriptor (open on /dev/null), so that it can be duplicated and protected.
    @Implementation
    protected FileDescriptor socket(int domain, int type, int protocol) throws ErrnoException {
        boolean v6 = domain == OsConstants.AF_INET6;
        if (!v6 && domain != OsConstants.AF_INET || type != OsConstants.SOCK_DGRAM
                || protocol != (v6 ? OsConstants.IPPROTO_ICMPV6 : OsConstants.IPPROTO_ICMP)) {
            throw new ErrnoException("socket", OsConstants.EPROTONOSUPPORT);
        }
        try {
            FileInputStream descriptor = new FileInputStream("/dev/null");
            SOCKETS.put(descriptor.getFD(), new PingSocket(v6, descriptor));
            return descriptor.getFD();
        } catch (IOException e) {
            throw new ErrnoException("socket", OsConstants.EMFILE);
        }
    }

    @Implementation
    protected int fcntlInt(FileDescriptor fd, int cmd, int arg) throws ErrnoException {
        PingSocket socket = find(fd, "fcntl");
        if (cmd == OsConstants.F_SETFL) socket.flags = arg;
        return cmd == OsConstants.F_GETFL ? socket.flags : 0;
    }

    @Implementation
    protected int sendto(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount, int flags, InetAddress inetAddress, int port)
            throws ErrnoException {
        PingSocket socket = find(fd, "sendto");
        if (byteCount < 8 || bytes[byteOffset] != (byte) (socket.v6 ? 128 : 8)) throw new ErrnoException("sendto", OsConstants.EINVAL);
        synchronized (socket) {
            if (socket.port == 0) socket.port = PORTS.incrementAndGet();
        }
        byte[] reply = Arrays.copyOfRange(bytes, byteOffset, byteOffset + byteCount);
        reply[0] = (byte) (socket.v6 ? 129 : 0);
        reply[4] = (byte) (socket.port >> 8);
        reply[5] = (byte) socket.port;
        Long delay = DELAYS.poll();
        Object[] answer = {reply, ANSWERED_BY.getOrDefault(inetAddress, inetAddress)};
        if (delay == null || delay >= 0) {
            REMOTE.schedule(() -> {
                synchronized (SOCKETS) {
                    socket.replies.add(answer);
                    SOCKETS.notifyAll();
                }
            }, delay == null ? 50 : delay, TimeUnit.MILLISECONDS);
        }
        return byteCount;
    }

    @Implementation
    protected SocketAddress getsockname(FileDescriptor fd) throws ErrnoException {
        PingSocket socket = find(fd, "getsockname");
        return new InetSocketAddress(socket.v6 ? "::" : "0.0.0.0", socket.port);
    }

    // Waits until a reply is queued on one of the sockets, up to the timeout (none when negative).
    @Implementation
    protected int poll(StructPollfd[] fds, int timeoutMs) throws ErrnoException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (SOCKETS) {
            while (true) {
                int ready = 0;
                for (StructPollfd poll : fds) {
                    PingSocket socket = SOCKETS.get(poll.fd);
                    poll.revents = (short) (socket != null && !socket.replies.isEmpty() ? OsConstants.POLLIN : 0);
                    if (poll.revents != 0) ready++;
                }
                long left = end - System.currentTimeMillis();
                if (ready > 0 || timeoutMs >= 0 && left <= 0) return ready;
                try {
                    SOCKETS.wait(timeoutMs < 0 ? 0 : left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new ErrnoException("poll", OsConstants.EINTR);
                }
            }
        }
    }

    // Gives the next queued reply and its sender; the socket does not block.
    @Implementation
    protected int recvfrom(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount, int flags, InetSocketAddress srcAddress)
            throws ErrnoException {
        Object[] answer = find(fd, "recvfrom").replies.poll();
        if (answer == null) throw new ErrnoException("recvfrom", OsConstants.EAGAIN);
        byte[] reply = (byte[]) answer[0];
        int length = Math.min(byteCount, reply.length);
        System.arraycopy(reply, 0, bytes, byteOffset, length);
        if (srcAddress != null) {
            ReflectionHelpers.setField(ReflectionHelpers.getField(srcAddress, "holder"), "addr", answer[1]);
        }
        return length;
    }

    @Implementation
    protected void close(FileDescriptor fd) throws ErrnoException {
        PingSocket socket = SOCKETS.remove(fd);
        if (socket == null) return;
        try {
            socket.descriptor.close();
        } catch (IOException e) {
            throw new ErrnoException("close", OsConstants.EIO);
        }
    }

    private static PingSocket find(FileDescriptor fd, String call) throws ErrnoException {
        PingSocket socket = SOCKETS.get(fd);
        if (socket == null) throw new ErrnoException(call, OsConstants.EBADF);
        return socket;
    }
}
