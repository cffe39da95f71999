// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the scene views shown over the current activity. It runs between the SDK's onStart and
 * onStop.
 */
public class RaveSceneViewManager
{
    public enum ViewManagerState
    {
        STARTED,
        STOPPED
    }

    private final List<SceneContextView> mViews = new ArrayList<>();
    private volatile ViewManagerState mState = ViewManagerState.STOPPED;

    public ViewManagerState getState() {
        return mState;
    }

    /**
     * @return the topmost shown view that is not a dialog, or null
     */
    public synchronized SceneContextView getTopNonDialogView() {
        return mViews.isEmpty() ? null : mViews.get(mViews.size() - 1);
    }

    /**
     * A scene view is shown on top. Dialogs are not kept here.
     */
    public synchronized void addView(SceneContextView view) {
        mViews.add(view);
    }

    public synchronized void removeView(SceneContextView view) {
        mViews.remove(view);
    }

    /**
     * Stand-in internal: set by the SDK's onStart and onStop.
     */
    public void setState(ViewManagerState state) {
        mState = state;
    }
}
