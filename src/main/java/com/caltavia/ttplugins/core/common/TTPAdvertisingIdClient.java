/*
 * Resolves the device advertising ID and its limit-tracking flag and caches the result both in a
 * static AdInfo and in the app's shared preferences. getAdvertisingIdInfo returns a cached or
 * persisted value at once when one exists. Otherwise it returns null, registers the caller's
 * delegate and starts an AsyncTask whose onPostExecute notifies the delegates. The background
 * lookup reads secure settings on Kindle devices when the global config names the amazon store.
 * Otherwise it binds to the Google Play services advertising ID service and queries it over raw
 * Binder transactions. The class monitor guards writes to mAdInfo and to the delegate set.
 */
package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public final class TTPAdvertisingIdClient
{
    private static final String TAG = "TTPAdvertisingIdClient";
    /**
     * Delegates waiting for the first lookup. The set is created lazily, filled only while no ID
     * is known, and cleared after onPostExecute notifies it.
     */
    private static Set<AdvertisingIdUpdateDelegate> mCallbacks;

    public interface AdvertisingIdUpdateDelegate {
        void updateAdvertisingId(AdInfo info);
    }
    private static boolean mInProgress = false;
    private static AdInfo mAdInfo = null;
    /**
     * Refreshed from the testIDFA preference whenever persisted info is read. When true, a
     * persisted ID is returned without starting a refresh.
     */
    private static boolean mTesting = false;

    public static AdInfo getAdvertisingIdInfo(final Context context, AdvertisingIdUpdateDelegate callback)
    {
        // Once any lookup has set mAdInfo, it is returned directly, with no task and no delegate
        // registration.
        if (mAdInfo != null) {
            return mAdInfo;
        }
        if (mCallbacks == null) {
            Log.d(TAG, "new hash set !");
            mCallbacks = new HashSet<>();
        }

        // Read on the calling thread; readGlobalStore casts the context to Activity, so callers
        // must pass an Activity.
        final String store = readGlobalStore(context);
        AsyncTask<Context, Void, AdInfo> asyncTask = new AsyncTask<Context, Void, AdInfo>() {
            @Override
            protected AdInfo doInBackground(Context... params) {
                Log.d(TAG,"doInBackground");
                // guaranteed not null synchronized block - in case caller counrurrently calls
                // getAdvertisingIdInfo We dont override the value  of mAdInfo with something else
                // since some one might already be using it. - or at least return a valid value!
                synchronized (TTPAdvertisingIdClient.class) {
                    if (mAdInfo != null) {
                        Log.d(TAG,"doInBackground return adInfo on start "+ mAdInfo.getId());
                        return mAdInfo;
                    }
                }

                // The amazon store yields an ID only on Kindle devices, read from two secure
                // settings, where any non-zero limit value means tracking is limited. On other
                // devices, or when a setting is missing, null is returned and onPostExecute falls
                // back to anonymous.
                if(store.equals("amazon")) {
                    if (TTPUtils.isKindle()) {
                        try {
                            ContentResolver cr = context.getContentResolver();
                            String advertisingId = android.provider.Settings.Secure.getString(cr, "advertising_id");
                            boolean limitAdTrackingEnabled = !(android.provider.Settings.Secure.getInt(cr, "limit_ad_tracking") == 0);
                            mAdInfo = new AdInfo(advertisingId, limitAdTrackingEnabled);
                            mAdInfo.persist(context);
                            return mAdInfo;
                        } catch (android.provider.Settings.SettingNotFoundException e) {
                            Log.e(TAG,"doInBackground:: Kindle: " + e.getMessage());
                            return null;
                        }
                    } else {
                        Log.e(TAG, "doInBackground:: amazon store on non kindle device");
                        return null;
                    }
                }

                Context context = params[0];
                try {
                    // Throws NameNotFoundException when the Play Store package is absent; the
                    // outer catch then returns the current mAdInfo, which may be null.
                    context.getPackageManager().getPackageInfo("com.android.vending", 0);

                    AdvertisingConnection connection = new AdvertisingConnection();
                    Intent intent = new Intent(
                            "com.google.android.gms.ads.identifier.service.START");
                    intent.setPackage("com.google.android.gms");
                    try {
                        // Binding is asynchronous, so getBinder blocks this background thread
                        // until onServiceConnected delivers the binder. The finally unbinds
                        // whether or not the remote calls succeed.
                        if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                            AdInfo adInfo;
                            try {
                                AdvertisingInterface adInterface = new AdvertisingInterface(connection.getBinder());
                                synchronized (TTPAdvertisingIdClient.class) {
                                    // Both remote calls finish before anything is stored, so a
                                    // RemoteException leaves mAdInfo and the preferences unchanged
                                    // and lands in the catch below.
                                    mAdInfo= new AdInfo(adInterface.getId(), adInterface.isLimitAdTrackingEnabled(true));
                                    mAdInfo.persist(context);
                                    adInfo = mAdInfo;
                                }
                                return adInfo;
                            } finally {
                                context.unbindService(connection);
                            }
                        } else {
                            throw new IOException("Google Play connection failed");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return mAdInfo;
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    return mAdInfo;
                }


            }

            @Override
            protected void onPostExecute(AdInfo adInfo) {
                // A failed lookup stores an in-memory anonymous ID with tracking limited, which is
                // not persisted. Delegates still get a usable value, and later calls return it
                // directly.
                if (adInfo == null) {
                    Log.e(TAG,"onPostExecute null adInfo");
                    mAdInfo = new AdInfo("anonymous", true);
                } else {
                    Log.d(TAG, "onPostExecute" + adInfo.getId());
                }
                synchronized ( TTPAdvertisingIdClient.class ) {
                    // Each registered delegate is notified once and the set is emptied, under the
                    // same lock that registration takes.
                    for (AdvertisingIdUpdateDelegate e : mCallbacks) {
                        Log.d(TAG,"onPostExecute calling callback");
                        e.updateAdvertisingId(mAdInfo);
                    }

                    mCallbacks.clear();

                }
            }
        };
        // This read also refreshes mTesting, so the testing check below depends on it coming
        // first.
        AdInfo info = AdInfo.getPersistedAdInfo(context);
        if (info != null)
        {
            // if you have persistent info no need to wait on callback.
            // ..and no need to run async in case of testing
            // - just do the same as on post execute
            Log.d(TAG,"returning persistent info " + info.getId());
            if (!mTesting) {
                // The refresh runs in the background and overwrites the persisted values. This
                // path registers no delegate, so the caller keeps the persisted value it was
                // given.
                asyncTask.execute(context);
            }
            return info;
        }

        // if you don't have persistent info and you have second caller with callback lambda
        // return null and update your callback with lambda as soon as you get adid queried backgorund callback finishes
        if (callback != null) {
            synchronized (TTPAdvertisingIdClient.class) {
                if (mAdInfo != null) {
                    Log.d(TAG,"updating callback directly not through AsyncTask instaed of registering callback  "  + mAdInfo.getId() );
                    return mAdInfo;
                } else {
                    Log.d(TAG,"registering callback");
                    mCallbacks.add(callback);
                }
            }
        }
        // Reached with or without a registered delegate; null tells the caller no ID is known yet.
        // Every call that gets here starts its own task, which returns early if another lookup has
        // already filled mAdInfo.
        asyncTask.execute(context);
        return null;

    }
    /**
     * Builds the configuration from the activity and reads the store name from its global section.
     * A missing store key logs a warning and yields google.
     */
    private static String readGlobalStore(Context context) {
        TTPAppInfo appInfo = new TTPAppInfo((Activity) context);
        TTPConfiguration configuration = new TTPConfiguration(appInfo);
        JSONObject cfg = configuration.getConfiguration("global");
        if(!cfg.has("store")){
            Log.w("TTPAdvertisingIdClient", "readGlobalStore:: global config is missing! using google as default");
        }
        return cfg.optString("store", "google");
    }
    /**
     * Immutable pair of the raw ID and the limit flag, persisted under the two keys below in the
     * preferences file named after the package.
     */
    public final static class AdInfo
    {
        public final static String UAICADvertisingId          = "com.privotec.publishingsdk.core.utils.TTPAdvertisingIdClient.AdInfo.advertisingId";
        public final static String UAICLimitedAdTrackingEnabled = "com.privotec.publishingsdk.core.utils.TTPAdvertisingIdClient.AdInfo.limitAdTrackingEnabled";
        public final static String UAICTestIDFA = "testIDFA";
        private final String advertisingId;
        private final boolean limitAdTrackingEnabled;

        AdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public static AdInfo getPersistedAdInfo(Context context)
        {

            Log.d(TAG,"getting persistent ad info !");
            // A null ID means nothing was persisted, so the limit flag is read only when an ID
            // exists.
            String advertisingId = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(UAICADvertisingId, null);

            mTesting = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean(UAICTestIDFA, false);

            if(advertisingId != null )
            {
                boolean limitAdTracking = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean(UAICLimitedAdTrackingEnabled, false);
                return new AdInfo(advertisingId, limitAdTracking);
            }

            return null;
        }

        public String getId()
        {
            // Masks the raw ID when tracking is limited or the ID is null. For example, an AdInfo
            // built with limit true returns anonymous even if an ID was read.
            if (!limitAdTrackingEnabled && advertisingId != null) {
                return advertisingId;
            } else {
                return "anonymous";
            }
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }


        public void persist (Context context)
        {
            Log.d(TAG,"persist!" + getId());
            // Stores the raw ID rather than getId, so an ID with limited tracking is still saved;
            // the two values go in separate edits.
            context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString(UAICADvertisingId, this.advertisingId).apply();
            context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean(UAICLimitedAdTrackingEnabled, this.limitAdTrackingEnabled).apply();
        }
    }

    /**
     * Passes the binder from the connection callback to the waiting background thread through a
     * one-slot queue. getBinder may be called once per connection; a second call throws
     * IllegalStateException.
     */
    private final static class AdvertisingConnection implements ServiceConnection {
        boolean retrieved = false;
        private final LinkedBlockingQueue<IBinder> queue = new LinkedBlockingQueue<IBinder>(1);

        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                this.queue.put(service);
            } catch (InterruptedException localInterruptedException) {
            }
        }

        public void onServiceDisconnected(ComponentName name) {
        }

        public IBinder getBinder() throws InterruptedException {
            if (this.retrieved)
                throw new IllegalStateException();
            this.retrieved = true;
            return this.queue.take();
        }
    }

    /**
     * Calls the advertising ID service through hand-built Parcels instead of a generated stub.
     * Each call writes the interface token, sends its transaction synchronously, rethrows any
     * remote exception via readException and recycles both parcels in finally.
     */
    private final static class AdvertisingInterface implements IInterface {
        private final IBinder binder;

        public AdvertisingInterface(IBinder binder) {
            this.binder = binder;
        }

        public IBinder asBinder() {
            return this.binder;
        }

        public String getId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String id;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                this.binder.transact(1, data, reply, 0);
                reply.readException();
                id = reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
            return id;
        }

        public boolean isLimitAdTrackingEnabled(boolean paramBoolean) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            boolean limitAdTracking;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                data.writeInt(paramBoolean ? 1 : 0);
                this.binder.transact(2, data, reply, 0);
                reply.readException();
                // Non-zero in the reply means tracking is limited.
                limitAdTracking = 0 != reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }
            return limitAdTracking;
        }
    }
}
