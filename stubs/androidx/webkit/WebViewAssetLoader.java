// Stand-in for androidx.webkit.WebViewAssetLoader (androidx.webkit:webkit, not served from Maven
// Central here): a small working replacement with the members the house banners call. It answers
// https://<domain><prefix><rest> by handing <rest> to the path handler registered for <prefix>.
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.util.ArrayList;
import java.util.List;

public final class WebViewAssetLoader {

    public interface PathHandler {
        WebResourceResponse handle(String path);
    }

    private final String domain;
    private final List<String> prefixes;
    private final List<PathHandler> handlers;

    private WebViewAssetLoader(String domain, List<String> prefixes, List<PathHandler> handlers) {
        this.domain = domain;
        this.prefixes = prefixes;
        this.handlers = handlers;
    }

    /** The first handler whose prefix matches answers; null when none matches or it has no answer. */
    public WebResourceResponse shouldInterceptRequest(Uri url) {
        if (!"https".equals(url.getScheme()) || !domain.equals(url.getAuthority())) {
            return null;
        }
        String path = url.getPath() == null ? "" : url.getPath();
        for (int i = 0; i < prefixes.size(); i++) {
            String prefix = prefixes.get(i);
            if (path.startsWith(prefix)) {
                WebResourceResponse response = handlers.get(i).handle(path.substring(prefix.length()));
                if (response != null) {
                    return response;
                }
            }
        }
        return null;
    }

    public static final class Builder {
        private String domain = "appassets.androidplatform.net";
        private final List<String> prefixes = new ArrayList<>();
        private final List<PathHandler> handlers = new ArrayList<>();

        public Builder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        /**
         * No check on the prefix here, unlike the library, which throws unless it starts and ends
         * with a slash.
         */
        public Builder addPathHandler(String path, PathHandler handler) {
            prefixes.add(path);
            handlers.add(handler);
            return this;
        }

        public WebViewAssetLoader build() {
            return new WebViewAssetLoader(domain, new ArrayList<>(prefixes), new ArrayList<>(handlers));
        }
    }
}
