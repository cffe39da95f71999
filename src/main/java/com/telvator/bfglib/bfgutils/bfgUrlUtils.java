package com.telvator.bfglib.bfgutils;

import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.telvator.bfglib.bfgSettings;

public class bfgUrlUtils {
    /** The setting that names the referral link server; its host marks referral links. */
    public static final String BFG_SETTING_REFERRAL_SERVER = "referral_serverdomain";
    private static final String DEFAULT_REFERRAL_SERVER = "https://ref.games-vendor.example";

    /**
     * True when the host is a referral link host, which takes the device ids appended. A link
     * that carries a navigation tag (bfg_nav_tag) counts as a referral link on any host.
     */
    public static boolean isReferralUrl(@Nullable String host, @Nullable String navigationTag) {
        if (host == null) {
            return false;
        }
        String referralHost = Uri.parse(bfgSettings.getString(BFG_SETTING_REFERRAL_SERVER, DEFAULT_REFERRAL_SERVER)).getHost();
        return host.equalsIgnoreCase(referralHost) || !TextUtils.isEmpty(navigationTag);
    }
}
