// Stand-in for the app's back end: a small settings server on the JDK's HTTP server. It keeps the
// last settings that each app user id sent and answers whether that app version must be updated.
// Arguments: the port and the lowest app version code that it accepts.
package server;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SettingsServer {
    public final Map<String, JSONObject> settings = new ConcurrentHashMap<>();
    private final HttpServer server;

    public SettingsServer(int port, int lowestVersionCode) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            int status = 200;
            byte[] answer;
            try {
                JSONObject sent = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                settings.put(sent.getString("appUserID"), sent);
                answer = new JSONObject().put("updateRequired", sent.getInt("appVersionCode") < lowestVersionCode).toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                status = 400;
                answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new SettingsServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("Settings server on port " + args[0]);
    }
}
