/*
 * Opens another app or a store page from a store name, an app ID and a redirect URL. With neither
 * ID nor URL it opens the current app's Google Play listing, first through the market scheme and
 * then through the web page. Otherwise it launches the installed app by ID, or builds a URL from
 * the redirect or a store prefix and starts a view intent. When several activities resolve and
 * none is default, the intent is pinned to the first. AppsFlyer links are rewritten to a Play
 * listing carrying their query as referrer, and the tracking link is fetched on a background
 * thread.
 */
package com.caltavia.ttplugins.core.common;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class TTPAppLauncher
{
    private static final String TAG = "TTPAppLauncher";
    private static final String GOOGLE_PREFIX = "https://play.google.com/store/apps/details?id=";
    private static final String AMAZON_PREFIX = "http://www.amazon.com/gp/mas/dl/android?p=";

    /*
            Makes an HTTP get request to the AppsFlyer tracking link (link that contains "app.appsflyer.com")
	 */
    private boolean sendLinkToAppsflyer(String link, String userAgent)  {
        // Returns true for 200 and also for 302, which still counts as sent. Any other code or
        // exception gives false, and the connection is disconnected in finally.
        HttpURLConnection urlConnection = null;
        try {

            URL appsFlyerUrl = new URL(link);
            if (link.startsWith("http://")) {
                urlConnection = (HttpURLConnection) appsFlyerUrl.openConnection();
            } else {
                urlConnection = (HttpsURLConnection) appsFlyerUrl.openConnection();
            }
            urlConnection.setRequestProperty("User-Agent", userAgent);
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK){
                return true;
            } else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                Log.e(TAG, "Appsflyer tracking link was sent but redirect=false param was missing from link");
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "sendLinkToAppsflyer: " + e.getMessage());
            return false;
        }
        finally {
            if (urlConnection != null){
                urlConnection.disconnect();
            }
        }
    }


    public void OpenAppImpl(String appStore, String appId, String redirectUrl, Context context)
    {
        if(appId == null && redirectUrl == null)
        {
            // This rate-us path supports only the google store and needs a context; anything else
            // logs and returns.
            if (context == null || appStore == null || !appStore.equals("google"))
            {
                Log.e(TAG, "Rate us call failed - context is "
                        + (context != null ? "not null" : "null")
                        + ", store = "
                        + appStore);
                return;
            }

            String activityName = context.getPackageName();
            try
            {
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an
                // Activity.
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activityName));
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(goToMarket);
            } catch (ActivityNotFoundException e)
            {
                // No market app available, fall back to the google play apps web page
                try
                {
                    Intent goToWeb = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activityName));
                    goToWeb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(goToWeb);
                } catch (ActivityNotFoundException ex)
                {
                    Log.e(TAG, "Rate us call failed - no activity to open store page: " + ex.getMessage());
                }
            }
        }

        else
        {
            try
            {
                Intent intent = null;

                if(appId != null)
                {
                    // getLaunchIntentForPackage returns null when the app is not installed or has
                    // no launcher activity, which sends control to the URL branch.
                    intent = context.getPackageManager().getLaunchIntentForPackage(appId);
                }

                if(intent != null)
                {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }

                else
                {
                    if (redirectUrl != null && !redirectUrl.isEmpty()) {
                        if (!redirectUrl.startsWith("http://") && !redirectUrl.startsWith("https://")) {
                            redirectUrl = "http://" + redirectUrl;
                        }
                        if (redirectUrl.startsWith("https://app.appsflyer.com") || redirectUrl.startsWith("http://app.appsflyer.com")) {
                            String trackingUrl = redirectUrl;
                            // The server-side copy gets redirect=false and is_s2s=true appended
                            // when missing, so its request expects 200 rather than 302. The
                            // browser URL is built from the unmodified redirect.
                            if (!trackingUrl.contains("redirect=false")) {
                                trackingUrl = trackingUrl + "&redirect=false";
                            }
                            if (!trackingUrl.contains("is_s2s=true")) {
                                trackingUrl = trackingUrl + "&is_s2s=true";
                            }
                            // For a link whose path ends in /com.x.game with query pid=a, the
                            // package is com.x.game and the Play URL gets referrer=pid%3Da. A link
                            // with no query keeps the AppsFlyer URL and sends no tracking request.
                            String[] parts = redirectUrl.split("\\?");
                            if (parts.length > 1) {
							/*
								Opening the appsflyer tracking link ("https://app.appsflyer.com..." ) with an external browser (opens the Intent chooser)
								doesn't report the install event to appsflyer. We need to go directly to the google play app install page
								with the referrer parameters.
							*/
                                String gp_url = parts[0];
                                String referrer = parts[1];
                                String packageName = gp_url.substring(gp_url.lastIndexOf("/") + 1);
                                redirectUrl = GOOGLE_PREFIX + packageName + "&referrer=" + URLEncoder.encode(referrer, "UTF-8");
                                // The WebView exists only to supply the default browser user agent
                                // for the tracking request.
                                WebView webview = new WebView(context);
                                final String userAgent = webview.getSettings().getUserAgentString();
                                // The tracking request runs on its own thread and its result is
                                // only logged; the store page opens without waiting for it.
                                final String modifiedAppUrl = trackingUrl;
                                (new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (sendLinkToAppsflyer(modifiedAppUrl, userAgent)) {
                                            Log.d(TAG, "TTPAppLauncher::OpenAppImpl - AppsFlyer tracking link get request was sent successfully.");
                                        } else {
                                            Log.e(TAG, "TTPAppLauncher::OpenAppImpl - AppsFlyer tracking link get request failed.");
                                        }
                                    }
                                })).start();
                            }
                        }
                    }

                    else
                    {
                        // Used only when no redirect is given. A null appStore throws into the
                        // catch below, and an unknown store returns without opening anything.
                        if (appStore.compareTo("amazon") == 0) {
                            redirectUrl = AMAZON_PREFIX + appId;
                        } else if (appStore.compareTo("google") == 0) {
                            redirectUrl = GOOGLE_PREFIX + appId;
                        } else {
                            Log.e(TAG, "unknow store: " + appStore);
                            return;
                        }
                    }

                    intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(redirectUrl));

                    List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
					/*
						If there are more than one activities that can handle this intent (like google chrome browser and others),
						the first one is chosen explicitly, unless one of them is marked as default
					*/
                    if (activities.size() == 0) {
                        Log.e(TAG, "TTPAppLauncher::OpenAppImpl failed to open url: " + redirectUrl + " no matching Intent Activities");
                    }
                    else if (activities.size() > 1) {
                        String preferedPackage = null;
                        String prefferedActivity = null;
                        boolean isDefaultBrowserPackage = true;
                        // Records the first entry, but any entry marked default cancels the
                        // pinning so the system chooses. For example, entries A then B with B
                        // default leave the intent unpinned.
                        for (ResolveInfo currentActivity : activities) {
                            if (isDefaultBrowserPackage) {
                                preferedPackage = currentActivity.activityInfo.packageName; // take the first one
                                prefferedActivity = currentActivity.activityInfo.name;
                                isDefaultBrowserPackage = false;
                            }

                            if (currentActivity.isDefault) {
                                prefferedActivity = null;
                                break;
                            }
                        }
                        if (preferedPackage != null && prefferedActivity != null) {
                            intent.setComponent(new ComponentName(preferedPackage, prefferedActivity));
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        }
                    }
                    // Also runs when nothing matched, in which case ActivityNotFoundException goes
                    // to the catch below.
                    context.startActivity(intent);
                }
            }
            catch (Exception ex)
            {
                // Any failure, including a failed launch or an encoding error, is only logged.
                Log.e(TAG, "TTPAppLauncher::OpenAppImpl failed to open, exception: " + ex.getMessage());
            }
        }
    }
}
