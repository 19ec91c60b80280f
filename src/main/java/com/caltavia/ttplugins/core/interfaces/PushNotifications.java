/*
 * Handles push notifications: processes the start-up Bundle, which may be null, and delivers the
 * FCM token to registered listeners or to a callback, both given a non-null token.
 */
package com.caltavia.ttplugins.core.interfaces;

import android.os.Bundle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface PushNotifications {
	interface TokenListener {
		void onFCMTokenReceived(@Nonnull String fcmToken);
	}

	interface FCMTokenCallback {
		void onFCMTokenReady(@Nonnull String token);
	}

	void processOnStart(@Nullable Bundle bundle);

	void addTokenListener(@Nonnull TokenListener listener);

	void fetchFCMToken(@Nonnull FCMTokenCallback callback);
}
