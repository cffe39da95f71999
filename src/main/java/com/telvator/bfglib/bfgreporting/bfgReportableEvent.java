package com.telvator.bfglib.bfgreporting;

import com.google.gson.Gson;

/**
 * One MTS event with the URL it is posted to. It is the object carried by the
 * reporting_event_succeeded and reporting_event_failed notifications.
 */
public class bfgReportableEvent
{
    private final bfgMTSWrapperParams mParams;
    private final String mEndpoint;

    /**
     * True while a request for this event is pending; not persisted.
     */
    private transient boolean mInFlight;

    public bfgReportableEvent(bfgMTSWrapperParams params, String endpoint)
    {
        mParams = params;
        mEndpoint = endpoint;
    }

    public bfgMTSWrapperParams getParams()
    {
        return mParams;
    }

    public String getEndpoint()
    {
        return mEndpoint;
    }

    public String toJsonString()
    {
        return new Gson().toJson(mParams);
    }

    public boolean isInFlight()
    {
        return mInFlight;
    }

    public void setInFlight(boolean inFlight)
    {
        mInFlight = inFlight;
    }
}
