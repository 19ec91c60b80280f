/*
 * Reports a download's outcome: saved file path and URL, or the URL that failed.
 */
package com.caltavia.ttplugins.core.common.httpconnector;

public interface ConnectorCallback
{
	void downloadComplete(String filePath, String remoteUrl);
	void downloadFailed(String remoteUrl);
}
