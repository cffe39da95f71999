package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.widget.NumberPicker;

import com.telvator.bfglib.bfgutils.bfgUtils;

/**
 * Lets the user pick a year, starting from the one given.
 */
public class YearPickerDialog {
    // How many years back from the current one the picker offers.
    private static final int YEARS_OFFERED = 100;

    public interface YearPickerCallback {
        void onYearPicked(int year);
    }

    /**
     * Shows a dialog with the years from YEARS_OFFERED years ago to this year. OK hands the chosen
     * year to the callback; cancelling leaves it uncalled.
     */
    public void showYearPicker(@NonNull Activity activity, int initialYear, @NonNull final YearPickerCallback callback) {
        final int currentYear = bfgUtils.getCurrentYear();
        final NumberPicker picker = new NumberPicker(activity);
        picker.setMinValue(currentYear - YEARS_OFFERED);
        picker.setMaxValue(currentYear);
        picker.setWrapSelectorWheel(false);
        picker.setValue(initialYear);

        new AlertDialog.Builder(activity)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onYearPicked(picker.getValue());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
