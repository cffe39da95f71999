// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk.ui;

import android.content.Context;

/**
 * Shows the SDK's toasts.
 */
public interface RaveToastDisplay
{
    void showToast(Context context, String message);

    void showWelcomeUserToast(Context context, String displayName);
}
