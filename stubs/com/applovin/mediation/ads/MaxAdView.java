// Stand-in for AppLovin MAX SDK com.applovin.mediation.ads.MaxAdView (called members only): a real
// View; loadAd() fills (or fails, see MaxStandIn) on the main looper and pays revenue, and while
// auto refresh is on, every refresh interval loads again.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.sdk.AppLovinSdk;

public class MaxAdView extends FrameLayout {
    /** The SDK's default banner refresh interval. */
    public static final long REFRESH_MILLIS = 10_000L;

    private final String adUnitId;
    private final MaxAdViewConfiguration configuration;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = this::refresh;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean autoRefresh = true;
    private boolean destroyed;

    public MaxAdView(String adUnitId, MaxAdViewConfiguration configuration) {
        super(AppLovinSdk.applicationContext());
        this.adUnitId = adUnitId;
        this.configuration = configuration;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public MaxAdViewConfiguration getConfiguration() {
        return configuration;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    /**
     * Ignored in this stub; the MAX SDK keeps local extra parameters for the view's loads.
     */
    public void setLocalExtraParameter(String key, Object value) {
    }

    /**
     * Also ignored, whereas the MAX SDK applies extra parameters to the view.
     */
    public void setExtraParameter(String key, String value) {
    }

    public void loadAd() {
        MaxStandIn.loadRequests.add(adUnitId);
        final String failure = MaxStandIn.failureFor(adUnitId);
        MaxStandIn.post(() -> {
            if (destroyed || listener == null) {
                return;
            }
            if (failure != null) {
                listener.onAdLoadFailed(adUnitId, MaxStandIn.error(failure));
            } else {
                MaxStandIn.Ad ad = MaxStandIn.newAd(adUnitId, MaxAdFormat.BANNER);
                listener.onAdLoaded(ad);
                // Revenue is paid as soon as a load fills, whether or not the view is shown; the
                // MAX SDK pays on the ad's impression.
                if (revenueListener != null) {
                    revenueListener.onAdRevenuePaid(ad);
                }
            }
            scheduleRefresh();
        });
    }

    private void scheduleRefresh() {
        handler.removeCallbacks(refresh);
        if (autoRefresh && !destroyed) {
            handler.postDelayed(refresh, REFRESH_MILLIS);
        }
    }

    private void refresh() {
        if (autoRefresh && !destroyed) {
            loadAd();
        }
    }

    public void startAutoRefresh() {
        autoRefresh = true;
        scheduleRefresh();
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
        handler.removeCallbacks(refresh);
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacks(refresh);
    }
}
