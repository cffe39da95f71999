/*
 * Starts Crashlytics through Fabric once and exposes a shared instance whose setters attach typed
 * key/value pairs to crash reports. initialize creates the instance and the Fabric setup before
 * opening the gateway that sharedInstance waits on, so initialize has to run before callers can
 * get the instance. Each setter passes its value to the matching static Crashlytics setter only
 * after canSetCustomKey accepts the key.
 */
package com.telvator.bfglib.bfgreporting;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.InitializationCallback;

public class bfgCrashlytics
{
    private static final String TAG = bfgCrashlytics.class.getSimpleName();
    @Nullable private static bfgCrashlytics sSharedInstance = null;
    private static final Gateway sGateway = new Gateway(TAG);

    /**
     * A second call skips building the instance and Fabric again, but it still opens the gateway.
     */
    public static void initialize()
    {
        if (sSharedInstance == null)
        {
            sSharedInstance = new bfgCrashlytics();

            // Builds the Crashlytics kit with its core enabled, then hands it to Fabric.
            Crashlytics kit = new Crashlytics.Builder()
                    .core(new CrashlyticsCore.Builder().disabled(false).build())
                    .build();

            Fabric fabric = new Fabric.Builder(bfgManager.getBaseContext())
                    .kits(kit)
                    .initializationCallback(new InitializationCallback<Fabric>()
                    {
                        @Override
                        public void success(Fabric fabric)
                        {
                            bfgLog.debug(TAG, "Fabric initialized successfully");
                        }

                        @Override
                        public void failure(@NonNull Exception exception)
                        {
                            // The failure callback only logs the exception's message, and only
                            // when the exception passes the not-null check; nothing retries
                            // initialization.
                            if (bfgAssert.isNotNull(exception, "Unknown error occurred while attempting to initialize Fabric."))
                            {
                                bfgLog.e(TAG, "Fabric initialization failed:  " + exception.getMessage());
                            }
                        }
                    })
                    .build();

            Fabric.with(fabric);
        }

        // The gateway is opened only after sSharedInstance is assigned, so a caller let through
        // waitUntilOpen gets the created instance.
        sGateway.open();
    }

    @NonNull
    public static bfgCrashlytics sharedInstance()
    {
        // Waits on the gateway that initialize opens, so the instance it returns is the one
        // initialize created.
        sGateway.waitUntilOpen();

        return sSharedInstance;
    }

    public void setString(@NonNull String pKey, @Nullable String pValue)
    {
        if (canSetCustomKey(pKey))
        {
            Crashlytics.setString(pKey, pValue);
        }
    }

    public void setBoolean(@NonNull String pKey, boolean pValue)
    {
        if (canSetCustomKey(pKey))
        {
            Crashlytics.setBool(pKey, pValue);
        }
    }

    public void setFloat(@NonNull String pKey, float pValue)
    {
        if (canSetCustomKey(pKey))
        {
            Crashlytics.setFloat(pKey, pValue);
        }
    }

    public void setInt(@NonNull String pKey, int pValue)
    {
        if (canSetCustomKey(pKey))
        {
            Crashlytics.setInt(pKey, pValue);
        }
    }

    public void setDouble(@NonNull String pKey, double pValue)
    {
        if (canSetCustomKey(pKey))
        {
            Crashlytics.setDouble(pKey, pValue);
        }
    }

    /**
     * Returns false and logs the reason when Crashlytics has no instance or the key is null or
     * empty, because TextUtils.isEmpty treats both alike. For example, a key of "" is dropped
     * without calling Crashlytics.
     */
    private boolean canSetCustomKey(@NonNull String pKey)
    {
        boolean canSetKey;

        if (Crashlytics.getInstance() == null)
        {
            canSetKey = false;
            bfgLog.e(TAG, "Crashlytics instance is null, cannot set custom key value pair.");
        }
        else if (TextUtils.isEmpty(pKey))
        {
            canSetKey = false;
            bfgLog.e(TAG, "Key value required in order to set key value pair.");
        }
        else
        {
            canSetKey = true;
        }

        return canSetKey;
    }
}
