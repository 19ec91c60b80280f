// Stand-in for Firebase Installations (com.google.firebase:firebase-installations): the real one registers
// the id with Google's server, which no run here may call. This one makes an installation id once and keeps it.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseInstallations {
    private static FirebaseInstallations instance;

    private String id;

    public static synchronized FirebaseInstallations getInstance() {
        if (instance == null) {
            instance = new FirebaseInstallations();
        }
        return instance;
    }

    public synchronized Task<String> getId() {
        if (id == null) {
            // Like a real FID: 22 characters of url-safe base64 from random bytes.
            byte[] bytes = new byte[17];
            new SecureRandom().nextBytes(bytes);
            id = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).substring(0, 22);
        }
        return Tasks.forResult(id);
    }
}
