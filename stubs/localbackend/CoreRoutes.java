// Part of the stand-in for the plug-in's own HTTP backend (see LocalBackend): the geo and
// attribution routes the core asks, each answering from a data file of the backend.
//   GET /geolocation  -> {"geoCode": ...} from geo.json {"geoCode": "<ISO code>"}, 404 when it has none
//   GET /attribution/gp/<pkg>?mmp_id=<id>  -> {"found": true, "attributionEvent": {...}} from
//       attribution.json {"<pkg>": {"<mmp id>": {attribution event}}}, else {"found": false, "statusMessage": ...}
package localbackend;

import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

public class CoreRoutes {
    private final LocalBackend backend;

    public CoreRoutes(LocalBackend backend) {
        this.backend = backend;
    }

    public HttpHandler geo() {
        return exchange -> {
            String geoCode = backend.data("geo").optString("geoCode", "");
            if (geoCode.isEmpty()) {
                LocalBackend.send(exchange, 404, "");
            } else {
                LocalBackend.answer(exchange, () -> new JSONObject().put("geoCode", geoCode));
            }
        };
    }

    public HttpHandler attribution() {
        return exchange -> {
            String pkg = LocalBackend.lastSegment(exchange);
            String mmpId = "";
            String query = exchange.getRequestURI().getQuery();
            for (String parameter : query != null ? query.split("&") : new String[0]) {
                if (parameter.startsWith("mmp_id=")) {
                    mmpId = parameter.substring("mmp_id=".length());
                }
            }
            JSONObject installs = backend.data("attribution").optJSONObject(pkg);
            JSONObject event = installs != null ? installs.optJSONObject(mmpId) : null;
            String id = mmpId;
            if (event == null) {
                LocalBackend.answer(exchange, () -> new JSONObject().put("found", false).put("statusMessage", "no attribution for " + id));
            } else {
                LocalBackend.answer(exchange, () -> new JSONObject().put("found", true).put("attributionEvent", event));
            }
        };
    }
}
