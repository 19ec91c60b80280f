// Stand-in for Google's User Messaging Platform (com.google.android.ump:user-messaging-platform, not
// served here): the consent status of this device. No Google server is asked: consent is REQUIRED
// until a TCF purpose string (IABTCF_PurposeConsents, default SharedPreferences) is stored, then
// OBTAINED; a form is available.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

import androidx.preference.PreferenceManager;

public class ConsentInformation {
    public @interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    final Context context;
    private boolean updated;

    ConsentInformation(Context context) {
        this.context = context.getApplicationContext();
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        updated = true;
        activity.runOnUiThread(onSuccess::onConsentInfoUpdateSuccess);
    }

    public int getConsentStatus() {
        if (!updated) {
            return ConsentStatus.UNKNOWN;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).contains("IABTCF_PurposeConsents")
                ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
    }

    public boolean isConsentFormAvailable() {
        return updated;
    }
}
