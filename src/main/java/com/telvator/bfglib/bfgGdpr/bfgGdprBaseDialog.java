package com.telvator.bfglib.bfgGdpr;

import android.graphics.Point;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;

/**
 * Base of the consent dialogs that bfgGdprDialogHost shows one at a time.
 */
public abstract class bfgGdprBaseDialog extends Fragment {
    /**
     * Gives the dialog size in pixels for the current orientation, from sizes in dp, capped to the
     * screen.
     */
    protected Point getLayoutSize(int landscapeWidthDp, int landscapeHeightDp, int portraitWidthDp, int portraitHeightDp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        boolean landscape = metrics.widthPixels > metrics.heightPixels;
        int width = Math.round((landscape ? landscapeWidthDp : portraitWidthDp) * metrics.density);
        int height = Math.round((landscape ? landscapeHeightDp : portraitHeightDp) * metrics.density);

        return new Point(Math.min(width, metrics.widthPixels), Math.min(height, metrics.heightPixels));
    }
}
