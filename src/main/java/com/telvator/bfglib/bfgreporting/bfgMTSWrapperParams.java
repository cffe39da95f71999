package com.telvator.bfglib.bfgreporting;

/**
 * The envelope of one MTS event: its type and its data (for example bfgCustomEventParams or
 * bfgPurchaseParams), written as JSON by Gson.
 */
public class bfgMTSWrapperParams
{
    public String eventType;
    public Object data;

    /**
     * Fills the identifiers common to every event.
     */
    public void populateWithDefaultValues()
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
