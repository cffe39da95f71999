package com.telvator.bfglib.bfgreporting;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import co.midalor.sdk.RaveException;

import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.List;

/**
 * The bfgRaveAppDataKeys is a singleton that provides a simple API for managing Rave App Data Keys.
 * It allows listening for App Data Key state changes, selecting a Rave App Data Key and fetching
 * the currently selected Rave App Data Key.
 *
 * Only one select and one fetch request may be pending at a time; a different callback passed
 * while a request is pending is completed immediately with an UnsupportedOperationException.
 */
public class bfgRaveAppDataKeys
{
    private static final String TAG = bfgRaveAppDataKeys.class.getSimpleName();
    private static bfgRaveAppDataKeys sInstance = new bfgRaveAppDataKeys();

    private String mCurrentAppDataKey;
    private RaveAppDataKeyDelegate mRaveAppDataKeyDelegate = new RaveAppDataKeyDelegate();

    private Callback mListenForStateChangeCallback = null;
    private Callback mSelectRaveAppDataKeyCallback = null;
    private Callback mFetchCurrentAppDataKeyCallback = null;

    private bfgRaveAppDataKeys()
    {
        // Private constructor to force singleton.
    }

    /**
     * Handle any state change that might occur with App Data Keys.
     *
     * @param callback is how the caller listens for events with Rave App Data Keys
     */
    public static synchronized void listenForStateChange(@Nullable final Callback callback)
    {
        sInstance.mListenForStateChangeCallback = callback;
        // Select and fetch results also arrive through this delegate, which they register too. A
        // null callback only silences state-change events.
        bfgRave.setRaveAppDataKeyDelegate(sInstance.mRaveAppDataKeyDelegate);
    }

    /**
     * Select to use the provided key.
     *
     * @param newAppDataKey is the Rave App Data Key that you want to resolve to.
     * @param callback is called as a result of this call
     */
    public static synchronized void selectRaveAppDataKey(@NonNull final String newAppDataKey,
                                                         @NonNull final Callback callback)
    {
        // The key check runs first, so a null key never reaches isValid. That means it never
        // rejects or completes the callback.
        if ( bfgAssert.isNotNull(newAppDataKey, "newAppDataKey param cannot be null in selectRaveAppDataKey")
             && isValid(sInstance.mSelectRaveAppDataKeyCallback, callback))
        {
            sInstance.mSelectRaveAppDataKeyCallback = callback;
            // The key is stored before the request because the success handler reports this stored
            // value, not one returned by Rave.
            sInstance.mCurrentAppDataKey = newAppDataKey;
            bfgRave.setRaveAppDataKeyDelegate(sInstance.mRaveAppDataKeyDelegate);
            bfgRave.selectRaveAppDataKey(newAppDataKey);
        }
    }

    /**
     * Fetch the current Rave App Data Key.
     *
     * @param callback is called as a result of this call
     */
    public static synchronized void fetchCurrentAppDataKey(@NonNull final Callback callback)
    {
        if ( isValid(sInstance.mFetchCurrentAppDataKeyCallback, callback) )
        {
            sInstance.mFetchCurrentAppDataKeyCallback = callback;
            // The answer comes through the delegate, also when no one listens for state changes
            bfgRave.setRaveAppDataKeyDelegate(sInstance.mRaveAppDataKeyDelegate);
            bfgRave.fetchCurrentAppDataKey();
        }
    }

    /**
     * Returns false and warns if newCallback is null. Returns false and completes newCallback at
     * once with an error if a different callback is still pending. Returns true if nothing is
     * pending, or if the same callback is passed again, which re-issues the request.
     */
    private static boolean isValid(Callback existingCallback, Callback newCallback)
    {
        boolean valid = false;
        if ( newCallback == null)
        {
            bfgLog.w(TAG, "Required callback was not defined");
        }
        else if ( existingCallback != null && newCallback != existingCallback)
        {
            // This completion runs synchronously on the caller's thread, inside the synchronized
            // caller.
            newCallback.onComplete(null, null, null, new UnsupportedOperationException("Prior processing has not completed yet"));
        }
        else
        {
            valid = true;
        }
        return valid;
    }

    /**
     * This is a non-static inner class, so it reads and clears the callback fields of the
     * singleton that created it.
     */
    private class RaveAppDataKeyDelegate implements bfgRaveAppDataKeyDelegate
    {
        @Override
        public void bfgRaveAppDataKeyDidChange(String currentAppDataKey, String previousKey)
        {
            if (mListenForStateChangeCallback != null)
            {
                mListenForStateChangeCallback.onComplete(currentAppDataKey, previousKey, null, null);
            }
        }

        @Override
        public void bfgRaveAppDataKeyDidReturnUnresolvedKeys(List<String> unresolvedKeys, String currentAppDataKey)
        {
            if (mListenForStateChangeCallback != null)
            {
                // The first argument is null here, and the current key goes in the second slot.
                mListenForStateChangeCallback.onComplete(null, currentAppDataKey, unresolvedKeys, null);
            }
        }

        @Override
        public void bfgRaveFetchCurrentAppDataKeyDidSucceed(String currentAppDataKey)
        {
            if (mFetchCurrentAppDataKeyCallback != null)
            {
                mFetchCurrentAppDataKeyCallback.onComplete(currentAppDataKey, null, null, null);
                // Clearing after completion frees the slot, so the next fetch with any callback is
                // accepted.
                mFetchCurrentAppDataKeyCallback = null;
            }
        }

        @Override
        public void bfgRaveFetchCurrentAppDataKeyDidFailWithError(RaveException error)
        {
            if ( mFetchCurrentAppDataKeyCallback != null)
            {
                mFetchCurrentAppDataKeyCallback.onComplete(null, null, null, error);
                // Failure also frees the slot. Without this, every later fetch with a different
                // callback would be rejected.
                mFetchCurrentAppDataKeyCallback = null;
            }
        }

        @Override
        public void bfgRaveSelectAppDataKeyDidSucceed()
        {
            if ( mSelectRaveAppDataKeyCallback != null)
            {
                // This reports the key passed to selectRaveAppDataKey, since this success event
                // carries no key.
                mSelectRaveAppDataKeyCallback.onComplete(mCurrentAppDataKey, null, null, null);
                mSelectRaveAppDataKeyCallback = null;
            }
        }

        @Override
        public void bfgRaveSelectAppDataKeyDidFailWithError(RaveException error)
        {
            if ( mSelectRaveAppDataKeyCallback != null)
            {
                mSelectRaveAppDataKeyCallback.onComplete(null, null, null, error);
                // Clearing frees the select slot for the next request.
                mSelectRaveAppDataKeyCallback = null;
            }
        }
    }

    /**
     * The Callback required in calls to bfgRaveAppDataKeys. Depending upon the call, only some of
     * the parameters will be valid. The rest of the parameters will be null.
     */
    public interface Callback
    {
        /**
         * Called when a task has been completed. The parameters provide details
         * about the success, or failure, of that task. Parameters that do not
         * apply to the task are null.
         *
         * @param currentAppDataKey is set to the current AppDataKey on a key change reported to
         *                          bfgRaveAppDataKeys.listenForStateChange, or on success of
         *                          bfgRaveAppDataKeys.selectRaveAppDataKey or
         *                          bfgRaveAppDataKeys.fetchCurrentAppDataKey
         * @param newAppDataKey     is the previous AppDataKey on a key change, or the current
         *                          AppDataKey when unresolved keys are returned, as reported to
         *                          bfgRaveAppDataKeys.listenForStateChange
         * @param unresolvedKeys    is a List of String containing all unresolved
         *                          AppDataKeys as reported to bfgRaveAppDataKeys.listenForStateChange
         * @param exception         is set as a result of calling bfgRaveAppDataKeys.selectRaveAppDataKey
         *                          or bfgRaveAppDataKeys.fetchCurrentAppDataKey and there was an error
         */
        void onComplete(final String currentAppDataKey, final String newAppDataKey, final List<String> unresolvedKeys, final Exception exception);
    }
}
