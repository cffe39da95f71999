package com.telvator.bfglib.bfgreporting;

import co.midalor.sdk.RaveException;

import java.util.List;

/**
 * Receives the results of Rave App Data Key requests and App Data Key state changes.
 */
public interface bfgRaveAppDataKeyDelegate
{
    /**
     * The selected App Data Key changed. previousKey is null for the first key after startup.
     */
    void bfgRaveAppDataKeyDidChange(String currentAppDataKey, String previousKey);

    /**
     * More than one App Data Key is unresolved, so the game must select one.
     */
    void bfgRaveAppDataKeyDidReturnUnresolvedKeys(List<String> unresolvedKeys, String currentAppDataKey);

    void bfgRaveFetchCurrentAppDataKeyDidSucceed(String currentAppDataKey);

    void bfgRaveFetchCurrentAppDataKeyDidFailWithError(RaveException error);

    void bfgRaveSelectAppDataKeyDidSucceed();

    void bfgRaveSelectAppDataKeyDidFailWithError(RaveException error);
}
