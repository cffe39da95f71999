package com.telvator.bfglib.bfgutils;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class bfgKeyboardUtils {
    /**
     * Shows the keyboard for the focused view, or for the whole window when nothing has focus, as
     * in a game drawing its own input field.
     */
    public static void showSoftKeyboard(@NonNull Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(focusedView(activity), InputMethodManager.SHOW_FORCED);
    }

    public static void hideSoftKeyboard(@NonNull Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(focusedView(activity).getWindowToken(), 0);
    }

    private static View focusedView(@NonNull Activity activity) {
        View focused = activity.getCurrentFocus();
        return focused != null ? focused : activity.getWindow().getDecorView();
    }
}
