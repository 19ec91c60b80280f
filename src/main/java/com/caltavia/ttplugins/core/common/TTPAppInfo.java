/*
 * Wraps an Activity to read package-level facts: the package name, the version name, two metadata
 * strings from the manifest application entry and a cache directory path. Lookup failures are
 * caught and turned into fallback values rather than exceptions.
 */
package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;

public class TTPAppInfo
{
    //region Members
    private final Activity mActivity;
    //endregion

    public TTPAppInfo(Activity activity)
    {
        mActivity = activity;
    }

    //region Properties
    public Activity getActivity() {
        return mActivity;
    }

    public String getAppId()
    {
        return mActivity.getPackageName();
    }

    public String getTTPUnityVersion() {
        return getMetadataString("ttp.unity-version");
    }

    public String getTTPBuildId() {
        return getMetadataString("ttp.build-id");
    }

    public String getAppVer()
    {
        String result = "";

        try
        {
            PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            result = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Empty when the package lookup threw.
        return  result;
    }

    public String getCacheDir()
    {
        // Prefers external cache storage and falls back to internal cache; returns an empty string
        // if neither is available.
        File externalCacheDir = mActivity.getExternalCacheDir(); // API Level 8
        if (externalCacheDir == null)
            externalCacheDir = mActivity.getCacheDir();

        if(externalCacheDir == null)
            return "";

        return externalCacheDir.getAbsolutePath();
    }
    //endregion

    //region Private Methods
    private String getMetadataString(String key) {
        // Yields NA when the key is absent, when the app has no metadata bundle (the resulting
        // NullPointerException is caught), or when the package lookup fails.
        String result = "NA";
        try
        {
            ApplicationInfo app;
            app = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            result = bundle.getString(key, "NA");
        }
        catch (PackageManager.NameNotFoundException | NullPointerException e)
        {
            e.printStackTrace();
        }

        return result;
    }
    //endregion
}
