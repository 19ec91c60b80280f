// Stand-in for Firebase Remote Config's fetch service and the feature-file host (part of the local backend
// replacement). /remoteconfig/fetch answers with the parameters of the template in the data file
// remoteconfig.json (Firebase template form: {"parameters": {"key": {"defaultValue": {"value": "..."}}}}) as
// {"entries": {...}, "state": "UPDATE"}; /remoteconfig/files/<name> serves files/<name> of the data folder
// (the fileConfig_* zips).
package localbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

public class RemoteConfigRoute implements HttpHandler {
    private final LocalBackend backend;
    private final File filesDir;

    public RemoteConfigRoute(LocalBackend backend, File dataDir) {
        this.backend = backend;
        this.filesDir = new File(dataDir, "files");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/remoteconfig/fetch")) {
            LocalBackend.answer(exchange, this::fetchResponse);
        } else if (path.startsWith("/remoteconfig/files/")) {
            File file = new File(filesDir, path.substring("/remoteconfig/files/".length()));
            if (!file.isFile() || !file.getCanonicalPath().startsWith(filesDir.getCanonicalPath())) {
                LocalBackend.send(exchange, 404, "");
                return;
            }
            LocalBackend.sendFile(exchange, file, "application/octet-stream");
        } else {
            LocalBackend.send(exchange, 404, "");
        }
    }

    private JSONObject fetchResponse() throws JSONException {
        JSONObject parameters = backend.data("remoteconfig").optJSONObject("parameters");
        JSONObject entries = new JSONObject();
        if (parameters != null) {
            Iterator<String> keys = parameters.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject defaultValue = parameters.getJSONObject(key).optJSONObject("defaultValue");
                if (defaultValue != null && defaultValue.has("value")) {
                    entries.put(key, defaultValue.getString("value"));
                }
            }
        }
        return new JSONObject().put("entries", entries).put("state", "UPDATE");
    }
}
