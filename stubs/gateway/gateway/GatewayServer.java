/*
 * Stand-in for the gateway, the one server that the app calls (http://gateway.example). It answers
 * POST /consult/consult/getConsultContentByUserId from consultations.json beside it: the rows whose patientName holds
 * the request's patientName (all rows when none is given), page pageIndex of 10 rows, and the page count.
 * start() serves it on a free loopback port and points the JVM's HTTP proxy settings at it, so the app's URL stays.
 */
package gateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class GatewayServer {
    private static final int PAGE_SIZE = 10;

    public static HttpServer start() throws IOException {
        final JsonArray rows;
        try (Reader file = Files.newBufferedReader(Paths.get("stubs/gateway/consultations.json"), StandardCharsets.UTF_8)) {
            rows = new JsonParser().parse(file).getAsJsonArray();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/consult/consult/getConsultContentByUserId", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(405, -1);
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
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }
}
