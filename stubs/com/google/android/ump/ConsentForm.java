// Stand-in for Google's User Messaging Platform (com.google.android.ump:user-messaging-platform, not
// served here): the consent form. Nobody can tap it here, so showing it dismisses it at once; the
// choice is whatever TCF purpose string (IABTCF_PurposeConsents) the default SharedPreferences hold,
// where the real form writes it.
package com.google.android.ump;

import android.app.Activity;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    ConsentForm() {
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        activity.runOnUiThread(() -> listener.onConsentFormDismissed(null));
    }
}
