/*
 * Shows an HTML form in a WebView laid over the activity, created on first use and reused by later
 * start calls. Navigations are intercepted by FormClient: ttpform URLs become actions, and any
 * other URL loads as usual. closeWebView removes and destroys the view, then tells the delegate.
 * Because the activity is stored by start, start has to run before closeWebView. View work is
 * posted to the UI thread through the activity.
 */
package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A full-screen WebView over the activity for the plug-in's HTML forms. The page asks for an
 * action by navigating to ttpform://&lt;action&gt;?&lt;params&gt;: "close" closes the form, any other
 * name runs the action mapped to it with the query parameters as a JSON object.
 */
public class TTPFormWebView {
    private static final String TAG = "TTPFormWebView";
    private static final String ACTION_SCHEME = "ttpform";
    private static final String CLOSE_ACTION = "close";

    public interface TTFormAction {
        void onAction(JSONObject params);
    }

    public interface TTFormDelegate {
        void onFormClosed(JSONObject action);
    }

    public interface OnReceiveWebViewErrorListener {
        void onReceivedError(int errorCode, String description, String failingUrl);
    }

    public static final class TTPFormAction {
        public final String actionName;
        public final TTFormAction action;

        public TTPFormAction(String actionName, TTFormAction action) {
            this.actionName = actionName;
            this.action = action;
        }
    }

    private final String store;
    /**
     * Keyed by action name, so mapping a name a second time replaces the earlier action.
     */
    private final Map<String, TTFormAction> actions = new HashMap<>();
    private TTFormDelegate delegate;
    private OnReceiveWebViewErrorListener errorListener;
    private Activity activity;
    /**
     * Null until the first start and after every close. The next start then builds a fresh view.
     */
    private WebView webView;

    public TTPFormWebView(String store) {
        this.store = store;
    }

    public void mapAction(String name, TTFormAction action) {
        actions.put(name, action);
    }

    public void setDelegate(TTFormDelegate delegate) {
        this.delegate = delegate;
    }

    public void setOnReceiveWebViewErrorListener(OnReceiveWebViewErrorListener listener) {
        this.errorListener = listener;
    }

    public void start(String url, Activity activity) {
        Log.d(TAG, "start: " + url + " store=" + store);
        // Kept for closeWebView, which posts its work through this activity.
        this.activity = activity;
        activity.runOnUiThread(() -> {
            // A second start while a form is open reuses the view and only loads the new URL.
            if (webView == null) {
                webView = new WebView(activity);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new FormClient());
                activity.addContentView(webView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            webView.loadUrl(url);
        });
    }

    /**
     * Removes the view and tells the delegate, with the close action's parameters (null when the
     * form was closed from the app side).
     */
    public void closeWebView(JSONObject action) {
        // Runs on the UI thread, because views may only be touched there.
        activity.runOnUiThread(() -> {
            if (webView != null) {
                ViewGroup parent = (ViewGroup) webView.getParent();
                if (parent != null) {
                    parent.removeView(webView);
                }
                webView.destroy();
                // Cleared so a later start builds and attaches a new view instead of reusing a
                // destroyed one.
                webView = null;
            }
            // The delegate is told even when no view was open.
            if (delegate != null) {
                delegate.onFormClosed(action);
            }
        });
    }

    /** Runs a ttpform:// navigation; false for any other URL, which loads as usual. */
    boolean handleNavigation(String url) {
        Uri uri = Uri.parse(url);
        if (!ACTION_SCHEME.equals(uri.getScheme())) {
            return false;
        }
        String name = uri.getHost();
        JSONObject params = new JSONObject();
        try {
            for (String key : uri.getQueryParameterNames()) {
                // For a key that repeats, getQueryParameter returns only its first value.
                params.put(key, uri.getQueryParameter(key));
            }
        } catch (JSONException e) {
            Log.e(TAG, "handleNavigation: " + e.getMessage());
        }
        Log.d(TAG, "handleNavigation: action=" + name + " params=" + params);
        if (CLOSE_ACTION.equals(name)) {
            closeWebView(params);
        } else {
            TTFormAction action = actions.get(name);
            if (action != null) {
                action.onAction(params);
            } else {
                Log.w(TAG, "handleNavigation: no action mapped for " + name);
            }
        }
        // Returning true stops the WebView from trying to load the ttpform URL itself.
        return true;
    }

    private final class FormClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleNavigation(url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Load errors are dropped when no listener is set.
            if (errorListener != null) {
                errorListener.onReceivedError(errorCode, description, failingUrl);
            }
        }
    }
}
