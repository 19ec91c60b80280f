// Part of the stand-in for the plug-in's own backend (see LocalBackend): the house-ads routes.
//   GET /houseads/<store>/<package>     -> {"apps": [...], "timeToDisplay": N} from the data file
//                                          houseads.json; a thumbnail given as a bare file name is
//                                          answered as this server's thumbnail URL.
//   GET /houseads/thumbnails/<file>     -> that file from the data folder.
package localbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class HouseAdsRoute implements HttpHandler {
    private final LocalBackend backend;
    private final File dataDir;

    public HouseAdsRoute(LocalBackend backend, File dataDir) {
        this.backend = backend;
        this.dataDir = dataDir;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        // "", "houseads", <store or "thumbnails">, <package or file>
        if (parts.length != 4 || !"GET".equals(exchange.getRequestMethod())) {
            LocalBackend.send(exchange, 404, "");
        } else if ("thumbnails".equals(parts[2])) {
            sendThumbnail(exchange, parts[3]);
        } else {
            try {
                sendApps(exchange);
            } catch (JSONException e) {
                LocalBackend.send(exchange, 500, "");
            }
        }
    }

    private void sendApps(HttpExchange exchange) throws IOException, JSONException {
        JSONObject data = backend.data("houseads");
        JSONArray apps = data.optJSONArray("apps");
        if (apps == null) {
            LocalBackend.send(exchange, 404, "");
            return;
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/houseads/thumbnails/";
        JSONArray answer = new JSONArray();
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = new JSONObject(apps.getJSONObject(i).toString());
            String thumbnail = app.optString("thumbnail");
            if (!thumbnail.isEmpty() && !thumbnail.contains("/")) {
                app.put("thumbnail", base + thumbnail);
            }
            answer.put(app);
        }
        JSONObject body = new JSONObject().put("apps", answer);
        if (data.has("timeToDisplay")) {
            body.put("timeToDisplay", data.getInt("timeToDisplay"));
        }
        LocalBackend.send(exchange, 200, body.toString());
    }

    private void sendThumbnail(HttpExchange exchange, String name) throws IOException {
        File file = new File(dataDir, name);
        if (!file.isFile()) {
            LocalBackend.send(exchange, 404, "");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }
}
