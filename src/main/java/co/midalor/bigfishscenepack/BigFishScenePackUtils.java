package co.midalor.bigfishscenepack;

import co.midalor.sdk.RaveException;

/**
 * Helpers for the scene pack
 */
public class BigFishScenePackUtils
{
    private static final BigFishScenePackUtils sInstance = new BigFishScenePackUtils();

    public static BigFishScenePackUtils getInstance() {
        return sInstance;
    }

    /**
     * @return true if the exception reports that the network could not be reached. False for null.
     */
    public boolean isNoNetworkRaveException(RaveException exception) {
        throw new UnsupportedOperationException("not written yet");
    }
}
