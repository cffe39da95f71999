package com.telvator.bfglib.bfgGameTokenManager;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Holds the game service id and the token that the game service issues for it.
 */
public class bfgGameTokenManager {
    public interface TokenListener {
        void onCompletion(@Nullable String token);

        void onError(Exception e);
    }

    public static void initialize() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The configured game service id, or null; does not block.
     */
    @Nullable
    public static String getGameServiceId() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Calls the listener once a token is known.
     */
    public static void waitForToken(@NonNull TokenListener listener) {
        throw new UnsupportedOperationException("not written yet");
    }
}
