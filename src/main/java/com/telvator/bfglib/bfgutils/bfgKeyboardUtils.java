package com.telvator.bfglib.bfgutils;

import android.app.Activity;
import android.support.annotation.NonNull;

public class bfgKeyboardUtils {
    public static void showSoftKeyboard(@NonNull Activity activity) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void hideSoftKeyboard(@NonNull Activity activity) {
        throw new UnsupportedOperationException("not written yet");
    }
}
