/*
 * Adds an optional debug overlay that shows user and device identifiers gathered from the services
 * in the service map. When the config flag addShowUserIDsButton is true, the constructor posts
 * creation of a faint button onto the UI thread; tapping it builds a popup with one line per
 * available identifier. Each line shows a bold title over a gray value, and tapping the value
 * copies it to the clipboard. mScreenWidth is measured during button setup and reused by
 * generateLine, so popup lines are sized after the button exists.
 */
package com.caltavia.ttplugins.core;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.TTIDProvider;

import java.util.Objects;

import org.json.JSONObject;

public class TTPUserIDsManager {
    private Activity mActivity;
    private TTPServiceManager.ServiceMap mServiceMap;
    private Button mShowUserIDsButton;
    private int mScreenWidth;

    public TTPUserIDsManager(Activity activity, TTPServiceManager.ServiceMap serviceMap, JSONObject jsonObject) {
        mActivity = activity;
        mServiceMap = serviceMap;
        // optBoolean defaults to false, so a missing or non-boolean key adds no button.
        if(jsonObject.optBoolean("addShowUserIDsButton", false)) {
            addShowUserIDsButton();
        }
    }

    private void addShowUserIDsButton() {
        // Views may only be created and attached on the UI thread, and the constructor may be
        // called from another thread.
        mActivity.runOnUiThread(() -> {
            mShowUserIDsButton = new Button(mActivity);
            mShowUserIDsButton.setText("Show IDs");
            int screenHeight;
            Display mDisplay = mActivity.getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            mDisplay.getMetrics(metrics);
            screenHeight = metrics.heightPixels;
            mScreenWidth = metrics.widthPixels;
            ViewGroup contentView = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
            // A full-screen RelativeLayout is laid over the content view so the button's margins
            // are measured from the content's top-left corner.
            RelativeLayout buttonRoot = new RelativeLayout(mActivity);
            RelativeLayout.LayoutParams rootLayerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            buttonRoot.setLayoutParams(rootLayerParams);
            // Worked example: on a 1080x1920 screen the button is 540x240 with a left margin of
            // 540 and a top margin of 720, filling the right half between 3/8 and 1/2 of the
            // height.
            RelativeLayout.LayoutParams nextBtnParams = new RelativeLayout.LayoutParams(mScreenWidth / 2, screenHeight / 8);
            nextBtnParams.setMargins(mScreenWidth / 2, screenHeight * 3 / 8, 0, 0);
            mShowUserIDsButton.setLayoutParams(nextBtnParams);
            // At alpha 0.2 the button stays nearly invisible over the app's own UI but can still
            // be tapped.
            mShowUserIDsButton.setAlpha(0.2f);
            mShowUserIDsButton.setOnClickListener((button) -> { showUserIDs(); });
            contentView.addView(buttonRoot);
            buttonRoot.addView(mShowUserIDsButton);
        });
    }

    private View generateLine(final String title, final String content) {
        LinearLayout line = new LinearLayout(mActivity);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The width replaces the MATCH_PARENT set above with 70% of the measured screen width, for
        // example 756 px on a 1080 px wide screen.
        params.width = (int)(mScreenWidth * .7f);
        line.setLayoutParams(params);
        line.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        line.setOrientation(LinearLayout.VERTICAL);
        line.setBackgroundColor(Color.WHITE);
        line.setPadding(20, 10, 20, 10);
        line.addView(generateText(title, true));
        TextView textContent = generateText(content, false);
        // Tapping only the value, not the title, copies it; the title becomes the clip label.
        textContent.setOnClickListener (view -> {
            ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(title, content);
            clipboard.setPrimaryClip(clip);
        });
        line.addView(textContent);
        return line;
    }

    private TextView generateText(String text, boolean isBold) {
        TextView textView = new TextView(mActivity);
        textView.setTextColor(isBold ? Color.BLACK : Color.GRAY);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, isBold ? 16 : 14);
        textView.setText(text);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only the bold title gets a 20 px right margin; value text has none.
        params.setMargins(0,0,isBold ? 20 : 0,0);
        textView.setLayoutParams(params);
        return textView;
    }

    private void showUserIDs() {

        mActivity.runOnUiThread(() -> {

            ViewGroup contentView = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
            PopupWindow popUp = new PopupWindow(mActivity);
            LinearLayout layout = new LinearLayout(mActivity);
            layout.setBackgroundColor(Color.RED);
            layout.setOrientation(LinearLayout.VERTICAL);

            Button closeButton = new Button(mActivity);
            closeButton.setText("Close");
            closeButton.setOnClickListener ((button) -> { popUp.dismiss(); });
            layout.addView(closeButton);

            // Each identifier block is added only when the map returns a service, so the popup may
            // hold just the Close button.
            AppsFlyer appsFlyer = mServiceMap.getService(AppsFlyer.class);

            if (appsFlyer != null) {
                // Objects.equals tolerates a null MMP type, which falls through to the second
                // label.
                if (Objects.equals(appsFlyer.getMmpType(), "1")) {
                    layout.addView(generateLine("Adjust ID", appsFlyer.getAppsflyerId()));
                } else {
                    layout.addView(generateLine("Appsflyer ID", appsFlyer.getAppsflyerId()));
                }
            }

            Analytics analytics = mServiceMap.getService(Analytics.class);
            if (analytics != null) {
                layout.addView(generateLine("Firebase ID", analytics.getFirebaseInstanceId()));
            }
            // Both references come from the PrivacySettings entry, and the two lines are added
            // only when both are non-null.
            TTIDProvider ttidProvider = (TTIDProvider)mServiceMap.getService(PrivacySettings.class);
            PrivacySettings privacySettings = mServiceMap.getService(PrivacySettings.class);
            if (ttidProvider != null && privacySettings != null) {
                layout.addView(generateLine("TTID", ttidProvider.getTTID()));
                layout.addView(generateLine("Advertising ID", privacySettings.getAdvertisingId()));
            }
            popUp.setContentView(layout);
            // The popup is centered over the content view and stays open until Close is tapped.
            popUp.showAtLocation(contentView, Gravity.CENTER,0,0);
        });
    }
}
