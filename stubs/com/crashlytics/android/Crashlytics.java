/*
 * Stand-in for the Crashlytics crash reporting kit (outside code, not served by a public
 * registry). It keeps the custom keys, user id, log lines and exceptions in memory; nothing is
 * sent anywhere.
 */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each setter, log and logException call only stores into this kit's fields and does nothing when
 * the core is disabled; getKeys and getLog return copies of what was stored, which the real
 * Crashlytics class has no public method for.
 */
public class Crashlytics implements Kit
{
    private static Crashlytics sInstance;

    private final CrashlyticsCore mCore;
    private final Map<String, Object> mKeys = new HashMap<>();
    private final List<String> mLog = new ArrayList<>();
    private final List<Throwable> mExceptions = new ArrayList<>();
    private String mUserIdentifier;

    private Crashlytics(CrashlyticsCore core)
    {
        mCore = core;
    }

    @Override
    public void onInitialized()
    {
        sInstance = this;
    }

    /**
     * Null until Fabric.with has started a Crashlytics kit.
     */
    public static Crashlytics getInstance()
    {
        return sInstance;
    }

    /**
     * Throws IllegalStateException before Fabric.with has started a kit.
     */
    private static Crashlytics started()
    {
        if (sInstance == null)
        {
            throw new IllegalStateException("Crashlytics must be initialized by Fabric.with before use.");
        }
        return sInstance;
    }

    private static synchronized void setValue(String key, Object value)
    {
        Crashlytics kit = started();
        if (!kit.mCore.isDisabled())
        {
            kit.mKeys.put(key, value);
        }
    }

    public static void setString(String key, String value)
    {
        setValue(key, value);
    }

    public static void setBool(String key, boolean value)
    {
        setValue(key, value);
    }

    public static void setFloat(String key, float value)
    {
        setValue(key, value);
    }

    public static void setInt(String key, int value)
    {
        setValue(key, value);
    }

    public static void setDouble(String key, double value)
    {
        setValue(key, value);
    }

    public static synchronized void setUserIdentifier(String identifier)
    {
        Crashlytics kit = started();
        if (!kit.mCore.isDisabled())
        {
            kit.mUserIdentifier = identifier;
        }
    }

    public static synchronized void log(String message)
    {
        Crashlytics kit = started();
        if (!kit.mCore.isDisabled())
        {
            kit.mLog.add(message);
        }
    }

    public static synchronized void logException(Throwable throwable)
    {
        Crashlytics kit = started();
        if (!kit.mCore.isDisabled())
        {
            kit.mExceptions.add(throwable);
        }
    }

    /**
     * The custom keys kept so far.
     */
    public static synchronized Map<String, Object> getKeys()
    {
        return new HashMap<>(started().mKeys);
    }

    /**
     * The log lines kept so far, oldest first.
     */
    public static synchronized List<String> getLog()
    {
        return new ArrayList<>(started().mLog);
    }

    public static class Builder
    {
        private CrashlyticsCore mCore = new CrashlyticsCore.Builder().build();

        public Builder core(CrashlyticsCore core)
        {
            mCore = core;
            return this;
        }

        public Crashlytics build()
        {
            return new Crashlytics(mCore);
        }
    }
}
