/*
 * Stand-in for the gateway, the one server that the app calls (https://gateway.example). It answers
 * POST /consult/consult/getConsultContentByUserId from consultations.json beside it: the rows whose patientName holds
 * the request's patientName (all rows when none is given), page pageIndex of 10 rows, and the page count.
 * start() serves it over TLS on a free loopback port, with a certificate for gateway.example that keytool makes once
 * per run and that the JVM's HTTPS connections are set to trust, and points the JVM's HTTPS proxy settings at a
 * tunnel, opened once per run, to the gateway last started, so the app's URL stays: the tunnel answers each CONNECT
 * and carries its bytes to that gateway.
 */
package gateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class GatewayServer {
    private static final int PAGE_SIZE = 10;
    private static SSLContext tls;
    /** The tunnel's port, opened once per run, and the port of the gateway that it carries CONNECTs to. */
    private static int tunnelPort;
    private static volatile int gatewayPort;

    public static HttpsServer start() throws Exception {
        final JsonArray rows;
        try (Reader file = Files.newBufferedReader(Paths.get("stubs/gateway/consultations.json"), StandardCharsets.UTF_8)) {
            rows = new JsonParser().parse(file).getAsJsonArray();
        }
        SSLContext tls = tls();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/consult/consult/getConsultContentByUserId", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_METHOD, -1);
                    return;
                }
                JsonObject request = new JsonParser().parse(
                        new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
                String name = request.has("patientName") ? request.get("patientName").getAsString() : "";
                int page = request.has("pageIndex") ? request.get("pageIndex").getAsInt() : 1;
                JsonArray found = new JsonArray();
                for (JsonElement row : rows) {
                    if (row.getAsJsonObject().get("patientName").getAsString().contains(name)) {
                        found.add(row);
                    }
                }
                JsonArray list = new JsonArray();
                for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(page * PAGE_SIZE, found.size()); i++) {
                    list.add(found.get(i));
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("totalPage", (found.size() + PAGE_SIZE - 1) / PAGE_SIZE);
                reply.add("list", list);
                byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        System.setProperty("https.proxyHost", "127.0.0.1");
        gatewayPort = server.getAddress().getPort();
        if (tunnelPort == 0) {
            tunnelPort = tunnel();
        }
        System.setProperty("https.proxyPort", String.valueOf(tunnelPort));
        return server;
    }

    /** A key and certificate for gateway.example, made by keytool once, that the server shows and the client trusts. */
    private static SSLContext tls() throws Exception {
        if (tls != null) {
            return tls;
        }
        Path store = Files.createTempDirectory("gateway").resolve("gateway.p12");
        char[] password = "gateway".toCharArray();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", new String(password),
                "-alias", "gateway", "-keyalg", "EC", "-dname", "CN=gateway.example",
                "-ext", "SAN=dns:gateway.example", "-validity", "2").redirectErrorStream(true).start();
        String said = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool: " + said);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, password);
        }
        Files.delete(store);
        Files.delete(store.getParent());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return tls;
    }

    /** A proxy on a free loopback port that answers each CONNECT and then carries its bytes to the gateway. */
    private static int tunnel() throws IOException {
        final ServerSocket proxy = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        daemon(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Socket client = proxy.accept();
                        InputStream request = client.getInputStream();
                        for (int last = 0, c; last != 0x0d0a0d0a && (c = request.read()) != -1; ) {
                            last = last << 8 | c;
                        }
                        client.getOutputStream().write(
                                "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        Socket gateway = new Socket(InetAddress.getLoopbackAddress(), gatewayPort);
                        pipe(client, gateway);
                        pipe(gateway, client);
                    }
                } catch (IOException e) {
                    // the proxy's socket failed: no more tunnels
                }
            }
        });
        return proxy.getLocalPort();
    }

    /** Copies from's bytes to to until either side closes, then closes both. */
    private static void pipe(final Socket from, final Socket to) {
        daemon(new Runnable() {
            @Override
            public void run() {
                try {
                    from.getInputStream().transferTo(to.getOutputStream());
                } catch (IOException e) {
                    // one side closed
                }
                try {
                    from.close();
                    to.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        });
    }

    /** Named apart from the app's own worker threads ("Thread-n"), which the tests wait for. */
    private static void daemon(Runnable work) {
        Thread thread = new Thread(work, "gateway-tunnel");
        thread.setDaemon(true);
        thread.start();
    }
}
