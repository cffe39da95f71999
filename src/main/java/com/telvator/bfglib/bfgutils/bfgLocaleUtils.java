/*
 * Builds Resources bound to a chosen locale, so text can be read in a language other than the
 * device's, and caches one per locale in a static map for the life of the process. From API 17 it
 * sets the target locale on the context's Configuration, builds a configuration context from it
 * and puts the old locale back; older versions build a fresh Resources with default settings.
 * getFormattedLocale separately formats the JVM default locale.
 */
package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Locale;

public class bfgLocaleUtils {
    private static final String TAG = "bfgLocaleUtils";
    private static final bfgLocaleUtils sSharedInstance = new bfgLocaleUtils();
    private static final HashMap<Locale, Resources> sLocaleResourcesMap = new HashMap<>();
    private static final int BFG_CURRENT_LOCALE_INDEX = 0;

    private bfgLocaleUtils() {}

    public static bfgLocaleUtils getInstance() {
        return sSharedInstance;
    }

    @Nullable
    public Resources getLocaleBasedResources(Context context, Locale locale) {
        if (locale == null) {
            bfgLog.e(TAG, "Null locale received. Returning default (English) locale resources");
            locale = Locale.US;
        }

        Resources localeResources = null;
        // A null context returns null without caching, so a later call with a valid context still
        // builds the entry.
        if (context == null) {
            bfgLog.e(TAG, "Unable to retrieve " + locale.getLanguage() + " resources. Null Context received.");
        }
        else if (sLocaleResourcesMap.containsKey(locale)) {
            localeResources = sLocaleResourcesMap.get(locale);
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Configuration curLocaleConfig = context.getResources().getConfiguration();

                Locale bfgCurLocale;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From N the primary locale is the first entry of the locale list.
                    bfgCurLocale = curLocaleConfig.getLocales().get(BFG_CURRENT_LOCALE_INDEX);
                }
                else {
                    bfgCurLocale = curLocaleConfig.locale;
                }

                curLocaleConfig.setLocale(locale);
                Context configurationContext = context.createConfigurationContext(curLocaleConfig);
                localeResources = configurationContext.getResources();

                // Undoes the setLocale above on the Configuration taken from the context.
                curLocaleConfig.setLocale(bfgCurLocale);
                context.createConfigurationContext(curLocaleConfig);
            }
            else {
                Configuration configuration = new Configuration();
                configuration.setToDefaults();
                configuration.locale = locale;

                localeResources = new Resources(context.getAssets(),
                        new DisplayMetrics(),
                        configuration);
            }

            sLocaleResourcesMap.put(locale, localeResources);
        }

        return localeResources;
    }

    public static String getFormattedLocale() {
        Locale locale = Locale.getDefault();
        // E.g. Locale("pt", "BR") gives "pt_BR"; a locale with no country gives "pt_".
        return locale.getLanguage() + "_" + locale.getCountry().toUpperCase();
    }
}
