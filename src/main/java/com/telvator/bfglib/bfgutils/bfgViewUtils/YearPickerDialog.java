package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.app.Activity;
import android.support.annotation.NonNull;

/**
 * Lets the user pick a year, starting from the one given.
 */
public class YearPickerDialog {
    public interface YearPickerCallback {
        void onYearPicked(int year);
    }

    public void showYearPicker(@NonNull Activity activity, int initialYear, @NonNull YearPickerCallback callback) {
        throw new UnsupportedOperationException("not written yet");
    }
}
