package com.telvator.bfglib.bfgreporting;

import com.google.gson.Gson;

import java.util.UUID;

/**
 * One MTS event with the URL it is posted to. It is the object carried by the
 * reporting_event_succeeded and reporting_event_failed notifications.
 */
public class bfgReportableEvent
{
    private final bfgMTSWrapperParams mParams;
    private final String mEndpoint;

    /**
     * Identifies the event in the saved queue.
     */
    private final String mId;

    /**
     * The class of the params' data, so a restored event gets its data back in that class.
     */
    private final String mDataClass;

    /**
     * True while a request for this event is pending; not persisted.
     */
    private transient boolean mInFlight;

    public bfgReportableEvent(bfgMTSWrapperParams params, String endpoint)
    {
        mParams = params;
        mEndpoint = endpoint;
        mId = UUID.randomUUID().toString();
        mDataClass = (params.data != null) ? params.data.getClass().getName() : null;
    }

    public bfgMTSWrapperParams getParams()
    {
        return mParams;
    }

    public String getEndpoint()
    {
        return mEndpoint;
    }

    public String getId()
    {
        return mId;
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

    /**
     * After the event was read back from the saved queue, turns its data into its own class again.
     */
    void restoreDataClass(Gson gson) throws ClassNotFoundException
    {
        if (mDataClass != null)
        {
            mParams.data = gson.fromJson(gson.toJsonTree(mParams.data), Class.forName(mDataClass));
        }
    }
}
