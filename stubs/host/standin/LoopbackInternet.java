// Stand-in for the internet the app reaches, all on loopback. A SOCKS5 server, set as the JVM's
// socket proxy, takes every outgoing connection: the account API's host name goes to the HTTPS
// account-API stand-in, an address such as the tunnel's check targets is answered by the proxy
// itself (after 50 ms, as a remote host would; it accepts and holds the connection while
// reachable is set), and nothing else is reached. Loopback connections bypass the proxy.
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LoopbackInternet {
    public static final String API_HOST = "app.vpnservice.example";
    /** Cleared by a test to make the addresses the tunnel checks unreachable. */
    public static volatile boolean reachable = true;
    /** Each address:port the proxy answered itself. */
    public static final List<String> ANSWERED = new CopyOnWriteArrayList<>();
    private static int apiPort;
    private static boolean started;

    public static synchronized void start() {
        if (started) return;
        try {
            apiPort = AccountApi.start();
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread acceptor = new Thread(() -> {
                while (true) {
                    try {
                        Socket client = server.accept();
                        Thread worker = new Thread(() -> serve(client), "socks-stand-in");
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "socks-stand-in");
            acceptor.setDaemon(true);
            acceptor.start();
            System.setProperty("socksProxyHost", "127.0.0.1");
            System.setProperty("socksProxyPort", String.valueOf(server.getLocalPort()));
            started = true;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            if (in.readByte() != 5) return;
            in.readFully(new byte[in.readUnsignedByte()]);
            out.write(new byte[]{5, 0});
            byte[] request = new byte[4];
            in.readFully(request);
            String host;
            if (request[3] == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                host = new String(name, StandardCharsets.US_ASCII);
            } else {
                byte[] address = new byte[request[3] == 4 ? 16 : 4];
                in.readFully(address);
                host = InetAddress.getByAddress(address).getHostAddress();
            }
            int port = in.readUnsignedShort();
            if (request[1] != 1) {
                reply(out, 7);
            } else if (request[3] == 3 && host.equalsIgnoreCase(API_HOST)) {
                try (Socket api = new Socket(Proxy.NO_PROXY)) {
                    api.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), apiPort));
                    reply(out, 0);
                    Thread upstream = new Thread(() -> pipe(in, api));
                    upstream.setDaemon(true);
                    upstream.start();
                    pipe(api.getInputStream(), socket);
                }
            } else if (request[3] != 3 && reachable) {
                ANSWERED.add(host + ":" + port);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                reply(out, 0);
                while (in.read() >= 0) {
                    // Held open until the client closes it.
                }
            } else {
                reply(out, request[3] == 3 ? 4 : 3);
            }
        } catch (IOException ignored) {
        }
    }

    private static void reply(OutputStream out, int status) throws IOException {
        out.write(new byte[]{5, (byte) status, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    private static void pipe(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }
}
