/*
 * Groups the possible download results: failed, succeeded, already exists.
 */
package com.caltavia.ttplugins.core.common;

public class TTPEnums {
    public enum DownloadStatus{
        FAILED,
        SUCCEEDED,
        ALREADY_EXISTS
    }
}
