// Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common; Firebase's backend can't be had here).
// The real SDK makes the default app at start from the values the google-services plug-in writes into
// the app's resources; here the default app exists when the resources carry a non-empty google_app_id.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private FirebaseApp() {
    }

    public static List<FirebaseApp> getApps(Context context) {
        List<FirebaseApp> apps = new ArrayList<>();
        int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
        if (id != 0 && !context.getString(id).isEmpty()) {
            apps.add(new FirebaseApp());
        }
        return apps;
    }
}
