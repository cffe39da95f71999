/*
 * Static helpers for launching Android components: one asks the package manager whether any
 * activity resolves an intent under default-only matching, and the other starts a service,
 * catching any exception and logging a warning through bfgLog instead of letting it propagate.
 */
package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Locale;

public class IntentUtils {
    private static final String TAG = IntentUtils.class.getSimpleName();

    public static boolean isIntentAvailable(Context ctx, Intent intent) {
        final PackageManager mgr = ctx.getPackageManager();
        return (mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0);
    }

    public static void startService(final Context context, final Intent intent) {
        try {
            context.startService(intent);
        } catch(Exception e) {
            String message = String.format(Locale.US, "Can't start IntentService with intent '%s'. Probably not launched from foreground (new Oreo restriction)", intent);
            bfgLog.w(TAG, message);
        }
    }
}
