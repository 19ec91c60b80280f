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
            JSONObject data = backend.data("houseads");
            JSONArray apps = data.optJSONArray("apps");
            if (apps == null) {
                LocalBackend.send(exchange, 404, "");
            } else {
                LocalBackend.answer(exchange, () -> appsAnswer(exchange, data, apps));
            }
        }
    }

    private static JSONObject appsAnswer(HttpExchange exchange, JSONObject data, JSONArray apps) throws JSONException {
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
        return body;
    }

    private void sendThumbnail(HttpExchange exchange, String name) throws IOException {
        File file = new File(dataDir, name);
        if (!file.isFile()) {
            LocalBackend.send(exchange, 404, "");
            return;
        }
        LocalBackend.sendFile(exchange, file, name.endsWith(".png") ? "image/png" : "application/octet-stream");
    }
}
