package co.midalor.bigfishscenepack;

import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveException;

/**
 * Called once when a scene of the scene pack ends
 */
public interface BigFishSceneCompleteListener
{
    /**
     * @param result How the scene ended
     * @param data Sign-up details, or null if the scene has none
     * @param exception The error when the result is RESULT_ERROR, otherwise null
     */
    void onSceneComplete(RaveCallbackResult result, BigFishSignUpData data, RaveException exception);
}
