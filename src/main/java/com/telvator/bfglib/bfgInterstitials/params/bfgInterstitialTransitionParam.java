package com.telvator.bfglib.bfgInterstitials.params;

import com.telvator.bfglib.bfgreporting.bfgInterstitialTrackingParams;

import java.util.Arrays;
import java.util.List;

/**
 * One transition of an interstitial scenario, as read from its JSON by Gson. The interstitial
 * shows each transition as a control labelled with its label; a tap carries out its type:
 * DISMISS, REFERRAL_URL, INTERNAL_URL, DEEP_LINK, EXTERNAL_URL, APP_STORE and SURVEY (with url),
 * PURCHASE (with productId), REPUSH, PAYLOAD (with payload) or OVERLAY (shows the overlay image,
 * whose tap triggers it).
 */
public class bfgInterstitialTransitionParam {
    public static final List<String> TYPES = Arrays.asList("DISMISS", "REFERRAL_URL", "INTERNAL_URL", "DEEP_LINK",
            "EXTERNAL_URL", "APP_STORE", "SURVEY", "PURCHASE", "REPUSH", "PAYLOAD", "OVERLAY");

    public String id;
    public String type;
    public String label;
    public String url;
    public String productId;
    public String payload;
    public String overlay;
    public bfgInterstitialTrackingParams tracking;
}
