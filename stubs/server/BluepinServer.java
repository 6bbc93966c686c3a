/*
 * Stand-in for the Bluepin server, which is the maker's and can't be had here. A small HTTPS
 * server on localhost (the JDK's com.sun.net.httpserver) that answers the two calls the library
 * makes:
 *   GET /getEvent/<authKey>          the profile JSON in <folder>/<authKey>.json, or 404
 *   GET /savePositionWithGroup/...   recorded; answers {"inserted_id": "<n>"}, n counting up
 * Run on its own: java server.BluepinServer <port> <profile folder> <PKCS12 key store> [password]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BluepinServer {

    private final HttpsServer server;
    private final List<String> savedPositions = new CopyOnWriteArrayList<>();

    /**
     * Starts serving at once; port 0 takes a free port.
     */
    public BluepinServer(int port, File profileFolder, File keyStore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/getEvent/", exchange -> {
            String authKey = exchange.getRequestURI().getPath().substring("/getEvent/".length());
            File profile = new File(profileFolder, authKey + ".json");
            if (authKey.contains("/") || !profile.isFile()) {
                answer(exchange, 404, "{\"error\": \"unknown key\"}");
            } else {
                answer(exchange, 200, new String(Files.readAllBytes(profile.toPath()), StandardCharsets.UTF_8));
            }
        });
        server.createContext("/savePositionWithGroup/", exchange -> {
            savedPositions.add(exchange.getRequestURI().getPath());
            answer(exchange, 200, "{\"inserted_id\": \"" + savedPositions.size() + "\"}");
        });
        server.start();
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The value for Bluepin.bluepinDomain.
     */
    public String getDomain() {
        return "localhost:" + server.getAddress().getPort();
    }

    /**
     * The paths of the savePositionWithGroup calls received, oldest first.
     */
    public List<String> getSavedPositions() {
        return savedPositions;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        BluepinServer server = new BluepinServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]), args.length > 3 ? args[3] : "changeit");
        System.out.println("Bluepin server stand-in at https://" + server.getDomain());
    }
}
