/*
 * Stand-in for the Fabric SDK entry point (outside code, not served by a public registry).
 * It keeps its kits in memory and starts them in with(); nothing leaves the device.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric
{
    private final Kit[] mKits;
    private final InitializationCallback<Fabric> mCallback;

    private Fabric(Builder builder)
    {
        mKits = builder.mKits;
        mCallback = builder.mCallback;
    }

    /**
     * Starts every kit, then reports success to the callback.
     */
    public static Fabric with(Fabric fabric)
    {
        for (Kit kit : fabric.mKits)
        {
            kit.onInitialized();
        }
        if (fabric.mCallback != null)
        {
            fabric.mCallback.success(fabric);
        }
        return fabric;
    }

    public static class Builder
    {
        private Kit[] mKits = new Kit[0];
        private InitializationCallback<Fabric> mCallback;

        public Builder(Context context)
        {
        }

        public Builder kits(Kit... kits)
        {
            mKits = kits;
            return this;
        }

        public Builder initializationCallback(InitializationCallback<Fabric> callback)
        {
            mCallback = callback;
            return this;
        }

        public Fabric build()
        {
            return new Fabric(this);
        }
    }
}
