/*
 * Creates HttpConnector instances that all use the HTTPS or HTTP choice fixed here; subclasses can
 * read or change the protected flag.
 */
package com.caltavia.ttplugins.core.common.httpconnector;

public class TTPHttpConnectorFactory
{
    protected boolean mWorkWithHttps;

    public TTPHttpConnectorFactory(boolean workWithHttps) {
        this.mWorkWithHttps = workWithHttps;
    }

    public HttpConnector createHttpConnector()
    {
        return new HttpConnector(mWorkWithHttps);
    }
}
