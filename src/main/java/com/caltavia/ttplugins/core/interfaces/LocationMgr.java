/*
 * Shows popups by named location; show and isLocationReady return a long rather than a boolean,
 * while isLocationConfigured answers yes or no.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface LocationMgr {

	long show(String name);

	public void levelOfFirstPopupStatus(boolean didFirstPopupShowed);

	public void reportLocation(String locationName);

	public boolean isViewVisible();

	public boolean isClosedByBackButton();

	public void enable(boolean isEnabled);

	public long isLocationReady(String location);

	public boolean isLocationConfigured(String location);
}
