/*
 * Implements CrashTool on top of Firebase Crashlytics: breadcrumbs go to the Crashlytics log, keys
 * and the user id become report metadata, and exceptions are recorded as non-fatal. The
 * constructor registers this instance with TTPBreadCrumbs and sets the locale and version keys.
 * logException rebuilds a Throwable from a text stack trace.
 */
package com.caltavia.ttplugins.crashtool;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs;
import com.caltavia.ttplugins.core.interfaces.CrashTool;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class TTPCrashToolImpl implements CrashTool {
	private static final String TAG = "TTPCrashToolImpl";

	public final TTPAppInfo appInfo;

	public TTPCrashToolImpl (TTPServiceManager.ServiceMap services, JSONObject config) {
		appInfo = services.getService(TTPAppInfo.class);

		TTPBreadCrumbs.initCrashTool(this);

		Log.d(TAG, "TTP FULL VERSION " + TTPServiceManager.getTTPVersion());
		setCustomKey("deviceLocale", Locale.getDefault().toString());
		setCustomKey("ttpVersion", TTPServiceManager.getTTPVersion());
	}

	@Override
	public void addBreadCrumb(String text) {
		FirebaseCrashlytics.getInstance().log(text);
	}

	public void initiateCrashForTestingFromUnity() {
		// The crash is posted to the activity's UI thread, so it happens there rather than inside
		// this call.
		appInfo.getActivity().runOnUiThread(new CrashTestRunnable());
	}

	@Override
	public void logException(String exceptionType, String stackTrace) {
		Log.e(TAG, exceptionType);
		Log.e(TAG, stackTrace);
		List<StackTraceElement> stackTraceElements = new ArrayList<>();

		// Regular expressions to match the supported stack trace line formats
		Pattern pattern1 = Pattern.compile("^([\\w.$]+)\\.([\\w$<init>]+)\\(([^:]+):(\\d+)\\)$");
		Pattern pattern2 = Pattern.compile("^([\\w.]+)\\.([\\w`]+) \\((.*?)\\) \\(at ([^:]+):(\\d+)\\)$");
		// For example, "Game.Player:Jump(int)" gives class "Game.Player" and method "Jump".
		Pattern pattern3 = Pattern.compile("^([\\w.]+):([\\w`]+)\\((.*?)\\)$");

		// The patterns are tried in order and the first match wins; lines that match none are
		// printed and skipped.
		String[] lines = stackTrace.strip().split("\\R");
		for (String line : lines) {
			Matcher matcher1 = pattern1.matcher(line);
			Matcher matcher2 = pattern2.matcher(line);
			Matcher matcher3 = pattern3.matcher(line);

			if (matcher1.matches()) {
				stackTraceElements.add(new StackTraceElement(matcher1.group(1), matcher1.group(2),
						matcher1.group(3), Integer.parseInt(matcher1.group(4))));
			} else if (matcher2.matches()) {
				stackTraceElements.add(new StackTraceElement(matcher2.group(1), matcher2.group(2),
						matcher2.group(4), Integer.parseInt(matcher2.group(5))));
			} else if (matcher3.matches()) {
				stackTraceElements.add(new StackTraceElement(matcher3.group(1), matcher3.group(2),
						null, -1)); // No file or line number
			} else {
				System.out.println("Unrecognized line: " + line);
			}
		}

		// If no line parsed, the Throwable is recorded with an empty stack trace.
		Throwable throwable = new Throwable(exceptionType);
		throwable.setStackTrace(stackTraceElements.toArray(new StackTraceElement[0]));
		FirebaseCrashlytics.getInstance().recordException(throwable);
	}

	@Override
	public void sendNonFatalException(Throwable throwable) {
		FirebaseCrashlytics.getInstance().recordException(throwable);
	}

	@Override
	public void setCustomKey(String key, Object value) {
		if (key != null && value != null)
			FirebaseCrashlytics.getInstance().setCustomKey(key, value.toString());
	}

	@Override
	public void setUserId(String text) {
		FirebaseCrashlytics.getInstance().setUserId(text);
	}
}
