/*
 * Connector states; HttpConnector starts at NotInitialized, and downloadToFile sets Failed or
 * Ready.
 */
package com.caltavia.ttplugins.core.common.httpconnector;

public enum ConnectorStatus
{
	NotInitialized, NoInternet, NotConneted, Downloaing, Failed, Ready
}
