package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout with a gradient background.
 */
public class GradientRelativeLayout extends RelativeLayout {
    public GradientRelativeLayout(Context context) {
        super(context);
    }
}
