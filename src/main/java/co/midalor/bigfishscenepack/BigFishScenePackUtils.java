package co.midalor.bigfishscenepack;

import co.midalor.sdk.RaveException;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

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
     * @return true if the exception reports that the network could not be reached, that is if a
     * host lookup, socket or timeout failure is among its causes. False for null.
     */
    public boolean isNoNetworkRaveException(RaveException exception) {
        for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
            if (cause instanceof UnknownHostException || cause instanceof SocketException || cause instanceof SocketTimeoutException) {
                return true;
            }
        }
        return false;
    }
}
