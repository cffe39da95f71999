package com.telvator.bfglib.bfgutils;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

public class bfgFileUtils {
    /**
     * Reads the whole stream as UTF-8 text. The stream is left open.
     */
    public static String readStreamToString(@NonNull InputStream stream) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }
}
