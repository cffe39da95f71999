// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk;

import android.content.Context;

/**
 * Gives SDK parts the context that the SDK was initialized with.
 */
public class RaveMediator
{
    private volatile Context mContext;

    /**
     * @return the application context, or null before initialization
     */
    public Context getContext() {
        return mContext;
    }

    void setContext(Context context) {
        mContext = context;
    }
}
