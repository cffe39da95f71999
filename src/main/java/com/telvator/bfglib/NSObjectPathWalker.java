package com.telvator.bfglib;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Hashtable;

/**
 * Reads a value from nested tables and lists by a path of keys.
 */
public class NSObjectPathWalker
{
    @NonNull
    public static NSObjectPathWalker initWithDictionary(@NonNull Hashtable<String, Object> dictionary)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The value at the path, or null when a step of the path is missing.
     */
    @Nullable
    public Object objectFromPath(@NonNull String path)
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
