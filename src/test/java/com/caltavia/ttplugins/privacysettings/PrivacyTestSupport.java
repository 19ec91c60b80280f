package com.caltavia.ttplugins.privacysettings;

import android.webkit.WebView;

import com.caltavia.ttplugins.core.TTPServiceManager;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import localbackend.LocalBackend;

import static com.caltavia.ttplugins.Harness.*;
import static org.robolectric.Shadows.shadowOf;

/** What the privacy and push tests set up and read back. */
public final class PrivacyTestSupport {
    private PrivacyTestSupport() {
    }

    public static TTPPrivacySettings privacy(TTPServiceManager manager) {
        // The tests call methods that only the implementation has.
        return (TTPPrivacySettings) manager.getPrivacySettings();
    }

    /** The local backend with privacy.json holding the given settings. */
    public static LocalBackend backend(File dir, String privacySettings) throws Exception {
        // Overwrites any earlier privacy.json, and is written before the start so the backend
        // serves it from its first request.
        Files.write(new File(dir, "privacy.json").toPath(), privacySettings.getBytes(StandardCharsets.UTF_8));
        return startBackend(dir);
    }

    /** What the backend kept (privacyUsers.json). */
    public static JSONObject kept(LocalBackend backend) {
        // The same lock the routes hold while writing, so a read never sees half an update.
        synchronized (backend) {   // as the routes write it
            return backend.data("privacyUsers");
        }
    }

    /** The form page navigating, as its buttons do. */
    public static void pageNavigates(WebView webView, String url) {
        // Calls the client directly as a link on the page would. The returned value is ignored.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        // Runs the posted work, so the caller's assertions see the action's effect.
        idle();
    }
}
