package co.midalor.bigfishscenepack.ui.scene;

import android.app.Activity;

import co.midalor.bigfishscenepack.BigFishSceneCompleteListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSceneContext;

import com.telvator.bfglib.bfgreporting.bfgAuthFlowReporting;

/**
 * Base of the scene pack's scenes: a modal window shown over an activity. Closing it, or pressing
 * back, ends the scene as cancelled. The complete listener is called once when the scene ends.
 */
public abstract class ModalWindowScene implements RaveSceneContext
{
    private final Activity mActivity;
    protected BigFishSceneCompleteListener mSceneCompleteListener;
    protected bfgAuthFlowReporting mAuthFlowReporting;

    public ModalWindowScene(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void setSceneCompleteListener(BigFishSceneCompleteListener listener) {
        mSceneCompleteListener = listener;
    }

    /**
     * @param authFlowReporting Records the scenes shown and the hotspots tapped in this flow
     */
    public void setAuthFlowReporting(bfgAuthFlowReporting authFlowReporting) {
        mAuthFlowReporting = authFlowReporting;
    }

    /**
     * Shows the scene over its activity
     */
    public void show() throws RaveException {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Shows an error inside the scene, with the text found under the given string key
     */
    public void showErrorAlertDialog(String key) {
        throw new UnsupportedOperationException("not written yet");
    }
}
