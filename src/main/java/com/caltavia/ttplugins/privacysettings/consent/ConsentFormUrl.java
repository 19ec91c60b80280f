/*
 * Holds a consent form's URL and, unless skipLocale is set, appends a lang query parameter taken
 * from the device's default language. Languages outside a fixed list of ten fall back to en.
 */
package com.caltavia.ttplugins.privacysettings.consent;

import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class ConsentFormUrl {
    public final boolean skipLocale;
    public String remoteUrl;
    public String url;
    public String version;

    public ConsentFormUrl(boolean skipLocale) {
        this.skipLocale = skipLocale;
    }

    /**
     * Keeps only the part of the default language before the first hyphen. A language of ja is not
     * in the set and yields en, while fr is returned unchanged.
     */
    public final String getSupportedLocale() {
        Set<String> supportedLanguages = new HashSet<>(
                Arrays.asList("en", "es", "fr", "it", "de", "ru", "tr", "pl", "pt", "uk"));

        String TAG = "TTPGDPRExplicitConsentWebViewForm";
        String language = Locale.getDefault().getLanguage();
        Log.d(TAG, "getSupportedLocale::languge=" + language);
        String[] splittedLanguage = language.split("-");
        String locale = splittedLanguage[0];
        Log.d(TAG, "getSupportedLocale::locale=" + locale);

        if (!supportedLanguages.contains(locale)) {
            Log.d(TAG, "getSupportedLocale::locale is not supported, will use en");
            locale = "en";
        }

        return locale;
    }

    public final void setUrl(String url) {
        this.url = url;

        if (this.url == null || skipLocale)
            return;

        try {
            URI uri = new URI(this.url);

            String queryToAdd = "lang=" + getSupportedLocale();
            String query;
            if (uri.getQuery() == null)
                query = queryToAdd;
            else
                query = uri.getQuery() + "&" + queryToAdd;

            this.url = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), query, uri.getFragment()).toString();
        } catch (URISyntaxException ex) {
            // do nothing, it failed and therefore it will get used without a locale - it is ok.
        }
    }
}
