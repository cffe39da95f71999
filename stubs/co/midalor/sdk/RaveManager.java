// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk;

import android.app.Activity;

import co.midalor.sdk.ui.RaveSceneViewManager;

/**
 * Holds the SDK's running state: the mediator with the application context, the current activity
 * and the scene view manager.
 */
public class RaveManager
{
    public RaveMediator getMediator() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Activity getCurrentActivity() {
        throw new UnsupportedOperationException("not written yet");
    }

    public RaveSceneViewManager getSceneViewManager() {
        throw new UnsupportedOperationException("not written yet");
    }
}
