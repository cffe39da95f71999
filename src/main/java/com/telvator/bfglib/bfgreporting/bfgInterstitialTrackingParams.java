package com.telvator.bfglib.bfgreporting;

/**
 * What an interstitial reports about one user action. A nonzero clicked marks a click.
 */
public class bfgInterstitialTrackingParams
{
    public int clicked;
    public String channelSourceId;
}
