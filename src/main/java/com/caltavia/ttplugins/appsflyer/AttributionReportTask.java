/*
 * Timer task that retries attribution reporting: each run counts an attempt on the shared
 * implementation, then reports if analytics is available, otherwise schedules another try.
 */
package com.caltavia.ttplugins.appsflyer;

import java.util.Map;
import java.util.TimerTask;

public final class AttributionReportTask extends TimerTask {
  public final TTPAppsFlyerImpl impl;
  public final Map<String, Object> params;

  public AttributionReportTask(TTPAppsFlyerImpl impl, Map<String, Object> params) {
    this.impl = impl;
    this.params = params;
  }

  public final void run() {
    // The limit is five attempts; once the shared counter reaches 5, runs do nothing.
    if (this.impl.mReportAttrAttempts < 5) {
      this.impl.mReportAttrAttempts++;
      if (this.impl.mAnalytics != null) {
        this.impl.reportAttributionEvent(this.params);
      } else {
        this.impl.scheduleAttributionReport(this.params);
      }
    }
  }
}
