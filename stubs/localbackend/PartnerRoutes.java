// Part of the stand-in for the plug-in's own HTTP backend (see LocalBackend): the elephant,
// ecpm and AppsFlyer conversion-data routes, each answering from a data file of the backend.
//   POST /elephant/register/google/<pkg>  body {"ttId":...}  -> {"installedApps":[...]}
//        from elephant.json {"<ttId>": ["bundle", ...]} (an unknown ttId has none)
//   GET  /ecpms/google/<pkg>  -> ecpm.json {"<pkg>": {"bannersEcpmValue":..,"interstitialEcpmValue":..,
//        "rewardedAdsEcpmValue":..,"openAdsEcpmValue":..}}, 404 for an unknown package
//   GET  /appsflyer/conversion/<pkg>  -> appsflyer.json {"<pkg>": {conversion data}}, 404 for an
//        unknown package (stands for AppsFlyer's servers, asked by the AppsFlyerLib stand-in)
package localbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class PartnerRoutes {
    private final LocalBackend backend;

    public PartnerRoutes(LocalBackend backend) {
        this.backend = backend;
    }

    public HttpHandler elephant() {
        return exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                LocalBackend.send(exchange, 405, "");
                return;
            }
            try {
                String ttId = new JSONObject(LocalBackend.body(exchange)).optString("ttId", "");
                JSONArray apps = backend.data("elephant").optJSONArray(ttId);
                LocalBackend.send(exchange, 200, new JSONObject().put("installedApps", apps != null ? apps : new JSONArray()).toString());
            } catch (JSONException e) {
                LocalBackend.send(exchange, 400, "");
            }
        };
    }

    public HttpHandler ecpm() {
        return exchange -> sendEntry(exchange, "ecpm");
    }

    public HttpHandler appsFlyerConversion() {
        return exchange -> sendEntry(exchange, "appsflyer");
    }

    private void sendEntry(HttpExchange exchange, String dataFile) throws IOException {
        JSONObject entry = backend.data(dataFile).optJSONObject(LocalBackend.lastSegment(exchange));
        if (entry == null) {
            LocalBackend.send(exchange, 404, "");
        } else {
            LocalBackend.send(exchange, 200, entry.toString());
        }
    }
}
