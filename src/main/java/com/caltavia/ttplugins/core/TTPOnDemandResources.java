package com.caltavia.ttplugins.core;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.caltavia.ttplugins.core.unity.TTPOnDemandResourcesDelegate;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.android.play.core.splitinstall.SplitInstallException;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

/**
 * class deals with installing AssetBundle bundles and reading their data from the assets
 */

public class TTPOnDemandResources {
    /* Tag for logs */
    private static final String TAG = "TTPOnDemandResources";

    /* Activity used for asset access and split installs */
    private Activity mActivity;

    /* Split install manager for bundles install */
    private SplitInstallManager mSplitInstallManager;

    /* Set to contain installed bundles */
    private HashSet<String> mBundles = new HashSet<>();

    /* Messenger to pass messages to Unity */
    private TTPOnDemandResourcesDelegate mDelegate;

    /**
     * Installed bundles are tracked in memory only, so a new instance reports none installed until
     * it installs them again.
     */
    public TTPOnDemandResources(Activity activity, TTPUnityMessenger unityMessenger)
    {
        mActivity = activity;
        mSplitInstallManager = SplitInstallManagerFactory.create(activity);
        mDelegate = new TTPOnDemandResourcesDelegate(unityMessenger);
    }

    /**
     * Returns AssetBundle as byte array
     * @param bundleName name of the bundle
     * @return contents of the bundle, or null if it could not be read
     */
    public byte[] getBundleData(String bundleName)
    {
        Log.v(TAG, "getBundleData:: " + bundleName);

        try
        {
            AssetManager assetManager = TTPFileUtils.getAssetManager(mActivity);
            // Bundles are read from the "AssetBundles" folder of the assets, so a bundle must be
            // installed before it can be read.
            InputStream inStream = assetManager.open("AssetBundles" + File.separator + bundleName);

            /* Read input bytes to the output array */
            byte[] buffer = new byte[8192];

            // Copy the asset bytes into memory
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int number;
            // Reads in 8192-byte chunks until end of stream; the whole bundle is held in memory.
            while ((number = inStream.read(buffer)) != -1) {
                baos.write(buffer, 0, number);
            }

            return baos.toByteArray();
        }
        catch(IOException exception)
        {
            // Any read failure, including a missing asset, makes the method return null instead of
            // throwing.
            exception.printStackTrace();
        }

        return null;
    }

    /**
     * Attempts to install bundle
     * @param bundleName name of the bundle
     */
    public void installBundle(final String bundleName)
    {
        Log.v(TAG, "installBundle:: " + bundleName);

        // A bundle already installed by this instance is reported as installed at once, with no
        // request.
        if (isBundleInstalled(bundleName))
        {
            Log.v(TAG, "installBundle:: " + bundleName + "already installed");
            mDelegate.onInstalled(bundleName);
            return;
        }

        SplitInstallRequest request = SplitInstallRequest
                .newBuilder()
                .addModule(bundleName)
                .build();

        // A new listener is registered on every call and unregistered when its install ends, so
        // it reports only its own bundle.
        final SplitInstallStateUpdatedListener listener = new SplitInstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(SplitInstallSessionState state)
            {
                // Updates are matched by this call's module name, so updates for other installs
                // are ignored.
                if (state.moduleNames().contains(bundleName)) {
                    switch (state.status())
                    {
                        // downloaded
                        case 3:
                        // Status 3 is treated as downloaded; SplitCompat.install makes the new
                        // split's code and resources reachable from this activity.
                        SplitCompat.install(mActivity);
                        break;

                    // installed
                    case 5:
                        // Status 5 is treated as installed; the name is recorded before the
                        // delegate is told, so isBundleInstalled is true within the callback.
                        mBundles.add(bundleName);
                        mDelegate.onInstalled(bundleName);
                        mSplitInstallManager.unregisterListener(this);
                        break;

                    // failed or canceled
                    case 6:
                    case 7:
                        mSplitInstallManager.unregisterListener(this);
                        mDelegate.onFailed(bundleName, state.errorCode());
                        break;

                        default:
                            Log.v(TAG, "installBundle::onStateUpdate: status = " + state.status());
                            break;
                    }
                }
            }
        };
        mSplitInstallManager.registerListener(listener);

        mSplitInstallManager
                .startInstall(request)
                .addOnCompleteListener(new OnCompleteListener<Integer>() {
                            @Override
                            public void onComplete(Task<Integer> task)
                            {
                                Log.v(TAG, "installBundle::onComplete");
                            }
                        }).addOnSuccessListener(new OnSuccessListener<Integer>()
                        {
                            @Override
                            public void onSuccess(Integer sessionId) {
                                Log.v(TAG, "installBundle::onSuccess");
                                // Session id 0 means the module is already installed and no updates follow
                                if (sessionId == 0) {
                                    mSplitInstallManager.unregisterListener(listener);
                                    mBundles.add(bundleName);
                                    mDelegate.onInstalled(bundleName);
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception exception)
                            {
                                Log.v(TAG, "installBundle::onFailure - " + exception.getMessage());
                                mSplitInstallManager.unregisterListener(listener);
                                // The cast assumes every failure is a SplitInstallException; any
                                // other exception type throws here.
                                mDelegate.onFailed(bundleName, ((SplitInstallException) exception).getErrorCode());
                            }
                        });
    }

    /**
     * check if the bundle was installed
     * @param bundleName name of the bundle
     * @return true if install, otherwise false
     */
    public boolean isBundleInstalled(String bundleName)
    {
        Log.v(TAG, "isBundleInstalled:: " + bundleName);
        return mBundles.contains(bundleName);
    }
}
