// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk.core;

import co.midalor.sdk.ui.RaveToastDisplay;

/**
 * Shows the SDK's toasts through a replaceable implementation; this stand-in shows none, so it keeps
 * none.
 */
public class RaveToast
{
    public static void setImplementation(RaveToastDisplay implementation) {
    }
}
