/*
 * Sends custom keys, breadcrumbs, a user id and exceptions to a crash-reporting tool.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface CrashTool {
    void setCustomKey(String key, Object theValue);

    void addBreadCrumb(String crumb);

    void setUserId(String id);

    void logException(String tag, String msg);

    void sendNonFatalException(Throwable t);
}
