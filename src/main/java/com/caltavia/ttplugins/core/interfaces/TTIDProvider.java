/*
 * Returns the TTID and notifies registered listeners when one is received.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface TTIDProvider {

	public String getTTID();

	public void registerToTTID(Listener listener);

	public interface Listener {
		void onReceivedTTID(String ttid);
	}
}
