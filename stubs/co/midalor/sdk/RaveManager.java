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
    private final RaveMediator mMediator = new RaveMediator();
    private final RaveSceneViewManager mSceneViewManager = new RaveSceneViewManager();
    private volatile Activity mCurrentActivity;

    public RaveMediator getMediator() {
        return mMediator;
    }

    /**
     * @return the activity the SDK was last started with, or null
     */
    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public RaveSceneViewManager getSceneViewManager() {
        return mSceneViewManager;
    }

    void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }
}
