/*
 * Shows Google Play's in-app review flow on the app's activity. Requesting the review info and
 * launching the flow both run asynchronously through Task completion listeners. If the request
 * fails, or the launched flow completes unsuccessfully, it falls back to
 * TTPAppLauncher.OpenAppImpl with the "google" argument on the same activity.
 */
package com.caltavia.ttplugins.core.rateus;

import android.util.Log;

import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPAppLauncher;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class TTPRateUs {
  private static String TAG = "TTPRateUs";

  private ReviewManager mReviewManager;
  private TTPAppInfo mAppInfo;
  private TTPAppLauncher mAppLauncher;

  public TTPRateUs(TTPAppInfo appInfo) {
    mAppInfo = appInfo;
    // The review manager is created from the activity available at construction, while the launch
    // below reads getActivity again when the request completes.
    mReviewManager = ReviewManagerFactory.create(appInfo.getActivity());
    mAppLauncher = new TTPAppLauncher();
  }

  public void CheckAndShowRateUs() {
    Log.v(TAG, "CheckAndShowRateUs");
    Task<ReviewInfo> request = mReviewManager.requestReviewFlow();
    request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
      @Override
      public void onComplete(Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
          ReviewInfo reviewInfo = task.getResult();
          // The flow can launch only with the ReviewInfo from a successful request, so launching
          // is nested inside this listener.
          Task<Void> flow = mReviewManager.launchReviewFlow(mAppInfo.getActivity(), reviewInfo);
          flow.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
              // Only a failed launch triggers the fallback; a successful completion does nothing
              // more.
              if (!task.isSuccessful()) {
                Log.w(TAG, "CheckAndShowRateUs:: called but not available");
                mAppLauncher.OpenAppImpl("google", null, null,
                    mAppInfo.getActivity());
              }
            }
          });
        } else {
          Log.w(TAG, "CheckAndShowRateUs:: called but not available");
          mAppLauncher.OpenAppImpl("google", null, null,
              mAppInfo.getActivity());
        }
      }
    });
  }
}
