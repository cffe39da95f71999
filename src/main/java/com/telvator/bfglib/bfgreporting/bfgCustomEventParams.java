package com.telvator.bfglib.bfgreporting;

import java.util.Hashtable;

/**
 * The data of a custom MTS event: a name and its values.
 */
public class bfgCustomEventParams
{
    public String eventName;
    public Hashtable<String, Object> eventData;
}
