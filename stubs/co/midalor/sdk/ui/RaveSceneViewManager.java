// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk.ui;

/**
 * Keeps the scene views shown over the current activity.
 */
public class RaveSceneViewManager
{
    public enum ViewManagerState
    {
        STARTED,
        STOPPED
    }

    public ViewManagerState getState() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * @return the topmost shown view that is not a dialog, or null
     */
    public SceneContextView getTopNonDialogView() {
        throw new UnsupportedOperationException("not written yet");
    }
}
