package com.telvator.bfglib.bfgHelpCenter;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.bfgUtils;

/**
 * Opens the support pages.
 */
public class bfgHelpCenter {
    /** The setting that names the support server. */
    public static final String BFG_SETTING_SUPPORT_SERVER = "support_serverdomain";
    private static final String DEFAULT_SUPPORT_SERVER = "http://www.gamevendor.example";

    private static final bfgHelpCenter sInstance = new bfgHelpCenter();

    @NonNull
    public static bfgHelpCenter getInstance() {
        return sInstance;
    }

    /**
     * Opens the support landing page for the player's country in the in-app browser.
     */
    public void showHelpCenterLandingPage(@NonNull Activity activity) {
        String url = bfgUtils.standardizeGetURL(BFG_SETTING_SUPPORT_SERVER, DEFAULT_SUPPORT_SERVER, "VAR_SERVER/VAR_COUNTRY_CODE/help/index.html?style=mobile");
        bfgManager.sharedInstance().showWebBrowser(url);
    }
}
