package com.telvator.bfglib.bfgreporting;

/**
 * One shown or clicked event of an auth flow, sent in the "flow" list of the raveAuthFlow event.
 */
public class bfgAuthFlowEventData
{
    /**
     * Adjusted time of the event, in seconds.
     */
    public long timeStampMs;
    public String uiName;
    public int shown;
    public int clicked;
    public String hotSpot;
    public String origin;
}
