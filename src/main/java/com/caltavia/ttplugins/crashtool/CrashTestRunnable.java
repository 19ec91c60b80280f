/*
 * Its run throws a NullPointerException, since throwing null does that.
 */
package com.caltavia.ttplugins.crashtool;

public final class CrashTestRunnable implements Runnable {
	@Override
	public final void run() {
		throw null;
	}
}
