// Part of the stand-in for the plug-in's own HTTP backend (see LocalBackend): the privacy routes.
//   POST /privacy/remote-config/v1/<store>/<bundle>  body {"ttClientId":..,"userId"?:..}
//        -> privacy.json's settings ({"jurisdiction":"GDPR|CCPA|NONE", "consentFormUrl"?, "consentFormVersion"?,
//           "privacySettingsUrl"?}; jurisdiction GDPR when missing) plus the user's "userId": the one the
//           request names if the backend knows it, else the one kept for its ttClientId, else a new one
//   POST /privacy/rest/consent/user/set     body {"userId"?,"ttClientId","consentMode",...} -> kept under "consents"
//   POST /privacy/rest/ccpa/user/set        body {"userId"?,"ttClientId","mode",...}        -> kept under "ccpa"
//   POST /privacy/rest/consent/user/forget  body {"userId"?,"ttClientId",...} -> the user's id is dropped, the
//        request kept under "forgotten"
// What the backend keeps is in privacyUsers.json: {"users":{ttClientId:userId}, "consents":{..}, "ccpa":{..},
// "forgotten":[..]}, keyed by userId (or ttClientId when the request has none).
package localbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;
import java.util.UUID;

public class PrivacyRoutes implements HttpHandler {
    private final LocalBackend backend;

    public PrivacyRoutes(LocalBackend backend) {
        this.backend = backend;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            LocalBackend.send(exchange, 405, "");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        try {
            JSONObject body = new JSONObject(LocalBackend.body(exchange));
            synchronized (backend) {
                JSONObject kept = backend.data("privacyUsers");
                String answer;
                if (path.startsWith("/privacy/remote-config/v1/")) {
                    answer = remoteConfig(kept, body);
                } else if (path.equals("/privacy/rest/consent/user/set")) {
                    answer = keep(kept, "consents", body);
                } else if (path.equals("/privacy/rest/ccpa/user/set")) {
                    answer = keep(kept, "ccpa", body);
                } else if (path.equals("/privacy/rest/consent/user/forget")) {
                    answer = forget(kept, body);
                } else {
                    LocalBackend.send(exchange, 404, "");
                    return;
                }
                backend.saveData("privacyUsers", kept);
                LocalBackend.send(exchange, 200, answer);
            }
        } catch (JSONException e) {
            LocalBackend.send(exchange, 400, "");
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private String remoteConfig(JSONObject kept, JSONObject body) throws JSONException {
        JSONObject users = section(kept, "users");
        String clientId = body.getString("ttClientId");
        String userId = body.optString("userId", "");
        if (userId.isEmpty() || !hasValue(users, userId)) {
            userId = users.optString(clientId, UUID.randomUUID().toString());
        }
        users.put(clientId, userId);
        JSONObject answer = new JSONObject(backend.data("privacy").toString());
        if (!answer.has("jurisdiction")) {
            answer.put("jurisdiction", "GDPR");
        }
        return answer.put("userId", userId).toString();
    }

    private String keep(JSONObject kept, String sectionName, JSONObject body) throws JSONException {
        section(kept, sectionName).put(body.optString("userId", body.optString("ttClientId", "")), body);
        return new JSONObject().put("status", "ok").toString();
    }

    private String forget(JSONObject kept, JSONObject body) throws JSONException {
        JSONObject users = section(kept, "users");
        String userId = body.optString("userId", "");
        users.remove(body.optString("ttClientId", ""));
        for (Iterator<String> keys = users.keys(); keys.hasNext(); ) {
            if (users.getString(keys.next()).equals(userId)) {
                keys.remove();
            }
        }
        JSONArray forgotten = kept.optJSONArray("forgotten");
        if (forgotten == null) {
            forgotten = new JSONArray();
            kept.put("forgotten", forgotten);
        }
        forgotten.put(body);
        return new JSONObject().put("status", "ok").toString();
    }

    private static JSONObject section(JSONObject kept, String name) throws JSONException {
        JSONObject section = kept.optJSONObject(name);
        if (section == null) {
            section = new JSONObject();
            kept.put(name, section);
        }
        return section;
    }

    private static boolean hasValue(JSONObject users, String userId) throws JSONException {
        for (Iterator<String> keys = users.keys(); keys.hasNext(); ) {
            if (users.getString(keys.next()).equals(userId)) {
                return true;
            }
        }
        return false;
    }
}
