package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;

import com.telvator.bfglib.R;

public class bfgViewUtil {
    private static final String MONTSERRAT_MEDIUM_FONT_FILE_PATH = "resources/default/Fonts/Montserrat-Medium.ttf";

    /**
     * The drawable id for the small icon of notifications the SDK posts: the app's icon, or the
     * SDK's logo when the app has none.
     */
    public static int getNotificationSmallIconId(@NonNull Context context) {
        int appIcon = context.getApplicationInfo().icon;
        return appIcon != 0 ? appIcon : R.drawable.bfg_logo;
    }

    @NonNull
    public static Typeface getMontserratMediumTypeface(@NonNull Context context) {
        return Typeface.createFromAsset(context.getAssets(), MONTSERRAT_MEDIUM_FONT_FILE_PATH);
    }
}
