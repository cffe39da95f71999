package com.telvator.bfglib.bfgutils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Result of an asynchronous task: onSuccess with the result, or onFailed with a message and the
 * error details.
 */
public interface bfgOnCompleteListener<T> {
    void onSuccess(T result);

    void onFailed(@Nullable String errorMessage, @NonNull T errorInfo);
}
