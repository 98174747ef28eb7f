// Stand-in for the account API, an HTTPS server on loopback with a certificate for its host name
// (made by the build; the JVM trusts it through its trust store setting). Presence posts are
// checked as the app expects: a bearer is required and a revoked one is refused (403), and each
// device token's sequence must grow; the answer carries the latest sequence. Any other request
// is answered with what it was sent.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class AccountApi {
    /** Each accepted presence post: bearer, sequence, connected, profile_id. */
    public static final List<JSONObject> PRESENCE = new CopyOnWriteArrayList<>();
    /** Bearers the API refuses; a test's own call adds one. */
    public static final Set<String> REVOKED = ConcurrentHashMap.newKeySet();
    /** The latest sequence of each bearer; a test's own call may set one. */
    public static final Map<String, Long> SEQUENCES = new ConcurrentHashMap<>();

    static int start() throws IOException {
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("standin.serverKeyStore", "target/standin/server.p12"))) {
                keys.load(in, "standin".toCharArray());
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, "standin".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(context));
            server.createContext("/", AccountApi::handle);
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "account-api-stand-in");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            return server.getAddress().getPort();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String bearer = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            if (exchange.getRequestURI().getPath().equals("/api/awg2/presence") && exchange.getRequestMethod().equals("POST")) {
                JSONObject post = new JSONObject(body);
                if (bearer == null) {
                    status = 401;
                } else if (REVOKED.contains(bearer)) {
                    status = 403;
                } else {
                    long sequence = post.getLong("sequence");
                    long latest = SEQUENCES.getOrDefault(bearer, 0L);
                    boolean accepted = sequence > latest;
                    if (accepted) {
                        SEQUENCES.put(bearer, sequence);
                        PRESENCE.add(post.put("bearer", bearer));
                    }
                    answer.put("success", true).put("accepted", accepted).put("latest_sequence", Math.max(latest, sequence));
                }
            } else {
                answer.put("method", exchange.getRequestMethod()).put("path", exchange.getRequestURI().toString())
                        .put("authorized", bearer != null).put("body", body);
            }
        } catch (Exception e) {
            status = 400;
            answer = new JSONObject();
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
