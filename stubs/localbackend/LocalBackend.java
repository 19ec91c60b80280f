// Stand-in for the plug-in's own HTTP backend, which can't be had here: one small local server on
// this machine (the shipped configuration points every domain at it). Each route does its work on
// the JSON data files in the folder it is given, read at request time so a run can change them.
package localbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class LocalBackend {
    public static final int PORT = 18080;

    private final HttpServer server;
    private final File dataDir;

    public LocalBackend(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        // routes, one line each
        server.createContext("/reachability", exchange -> send(exchange, 204, ""));
        server.createContext("/geolocation", new CoreRoutes(this).geo());
        server.createContext("/attribution/gp/", new CoreRoutes(this).attribution());
        server.createContext("/houseads/", new HouseAdsRoute(this, dataDir));
        server.createContext("/remoteconfig/", new RemoteConfigRoute(this, dataDir));
        server.createContext("/elephant/register/google/", new PartnerRoutes(this).elephant());
        server.createContext("/ecpms/google/", new PartnerRoutes(this).ecpm());
        server.createContext("/appsflyer/conversion/", new PartnerRoutes(this).appsFlyerConversion());
        server.createContext("/privacy/", new PrivacyRoutes(this));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The data file name.json, or an empty object when it is missing. */
    public JSONObject data(String name) {
        File file = new File(dataDir, name + ".json");
        try {
            return file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        } catch (Exception e) {
            throw new IllegalStateException("bad data file " + file, e);
        }
    }

    public void saveData(String name, JSONObject json) throws Exception {
        Files.write(new File(dataDir, name + ".json").toPath(), json.toString(2).getBytes(StandardCharsets.UTF_8));
    }

    public static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The last segment of the request's path. */
    public static String lastSegment(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public interface Answer {
        JSONObject make() throws JSONException;
    }

    /** Answers 200 with the JSON made, or 500 when making it throws a JSONException. */
    public static void answer(HttpExchange exchange, Answer answer) throws IOException {
        try {
            send(exchange, 200, answer.make().toString());
        } catch (JSONException e) {
            send(exchange, 500, "");
        }
    }

    public static void send(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    public static void sendFile(HttpExchange exchange, File file, String contentType) throws IOException {
        send(exchange, 200, contentType, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
