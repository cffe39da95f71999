/*
 * Immutable record of a billing outcome; success depends only on the response code being exactly
 * 0, so any other value, negative ones included, counts as failure.
 */
package com.telvator.bfglib.bfgpurchase;

import android.support.annotation.NonNull;

/**
 * Outcome of an in-app billing operation: a response code (0 is success) and a message.
 */
public class IabResult {

    private final int mResponse;
    @NonNull
    private final String mMessage;

    public IabResult(int response, @NonNull String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    @NonNull
    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    @NonNull
    public String toString() {
        // For response 7 and message "Owned" this reads "IabResult: Owned (response 7)".
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
