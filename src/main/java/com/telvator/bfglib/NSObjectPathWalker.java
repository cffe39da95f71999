package com.telvator.bfglib;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Hashtable;

/**
 * Reads a value from nested tables by a path of keys.
 */
public class NSObjectPathWalker
{
    private final Hashtable<String, Object> mDictionary;

    private NSObjectPathWalker(@NonNull Hashtable<String, Object> dictionary)
    {
        mDictionary = dictionary;
    }

    @NonNull
    public static NSObjectPathWalker initWithDictionary(@NonNull Hashtable<String, Object> dictionary)
    {
        return new NSObjectPathWalker(dictionary);
    }

    /**
     * The value at the path, or null when a step of the path is missing. The steps are separated
     * by "/", each into a dictionary.
     */
    @Nullable
    public Object objectFromPath(@NonNull String path)
    {
        Object current = mDictionary;
        for (String step : path.split("/"))
        {
            if (current instanceof Hashtable)
            {
                current = ((Hashtable<?, ?>) current).get(step);
            }
            else
            {
                return null;
            }
        }
        return current;
    }
}
