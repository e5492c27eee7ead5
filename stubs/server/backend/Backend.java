package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the servers the app calls: the registry, the promo network and the hosting server,
 * as one HTTP server on port 80 of this machine, and HTTPS on 443 with the key that the build makes in
 * target/backend.p12 (the JVM's jdk.net.hosts.file, the file "hosts" beside this one, points their
 * host names here). The registry answers over HTTPS only. Its data is backend.json beside this file;
 * every PNG banner and image asked for is banner.png. Clicks are counted by package and type.
 */
public final class Backend {

    private static final String DIR = "stubs/server/backend/";

    /** The data served, read anew at each start; a test may change it. */
    public static JSONObject data;
    /** Clicks reported, by "package/type". */
    public static final Map<String, Integer> clicks = new ConcurrentHashMap<String, Integer>();

    private static HttpServer server;

    public static synchronized void start() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR + "backend.json")), StandardCharsets.UTF_8));
        clicks.clear();
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
            server.createContext("/", Backend::handle);
            server.start();
            char[] password = "backend".toCharArray();
            KeyStore key = KeyStore.getInstance("PKCS12");
            key.load(Files.newInputStream(Paths.get("target/backend.p12")), password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(key, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            HttpsServer secure = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(tls));
            secure.createContext("/", Backend::handle);
            secure.start();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        // "/register/<app key>/<device id>/", "/1.2/featuredbanner/<api key>/",
        // "/1.2/click/<api key>/<package>/<type>/", "/listing/<category>/", "/app/<file>", "/img/<file>"
        String[] path = exchange.getRequestURI().getPath().split("/");
        String route = path.length > 2 && path[1].equals("1.2") ? path[2] : path.length > 1 ? path[1] : "";
        Object answer = null;
        try {
            switch (route) {
                case "register":
                    if (exchange instanceof HttpsExchange) answer = data.optJSONObject("registry");
                    break;
                case "featuredbanner":
                    answer = data.optJSONObject("feed");
                    break;
                case "click":
                    clicks.merge(path[4] + "/" + path[5], 1, Integer::sum);
                    answer = new JSONObject();
                    break;
                case "listing":
                    JSONArray records = data.getJSONArray("records");
                    JSONArray listing = new JSONArray();
                    for (int i = 0; i < records.length(); i++) {
                        if (path[2].equals("0") || path[2].equals(records.getJSONObject(i).getString("category"))) {
                            listing.put(records.getJSONObject(i));
                        }
                    }
                    answer = listing;
                    break;
                case "app":
                case "img":
                    if (path[2].endsWith(".png")) answer = Files.readAllBytes(Paths.get(DIR + "banner.png"));
                    break;
            }
        } catch (JSONException e) {
            answer = null;
        }
        byte[] body = answer == null ? new byte[0]
                : answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "image/png" : "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
