package com.telvator.bfglib.bfgInterstitials.params;

/**
 * One transition of an interstitial scenario, as read from its JSON by Gson.
 */
public class bfgInterstitialTransitionParam {
    public String id;
    public String type;
}
