package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.RelativeLayout;

import com.telvator.bfglib.R;

/**
 * A RelativeLayout with a gradient background, from the SDK's blue at the top to black.
 */
public class GradientRelativeLayout extends RelativeLayout {
    public GradientRelativeLayout(Context context) {
        super(context);
        setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { getResources().getColor(R.color.bfgblue), getResources().getColor(R.color.black) }));
    }
}
