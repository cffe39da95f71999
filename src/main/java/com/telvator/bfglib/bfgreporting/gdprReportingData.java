/*
 * Holds one consent event for gdprReporting. The caller supplies the policy id and an action from
 * the Actions set; the constructor reads the other fields from device, account, settings and time
 * sources. Gson turns the public fields into the request body and the saved queue. The in-flight
 * flag is transient, so it is never posted or saved. The class also works as a Gson collection
 * serializer that writes null for a null or empty collection, and an array of its serialized
 * elements otherwise.
 */
package com.telvator.bfglib.bfgreporting;

import android.support.annotation.NonNull;
import android.support.annotation.StringDef;
import android.text.format.DateUtils;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.UUID;

public class gdprReportingData implements JsonSerializer<Collection<?>> {

    /**
     * Strongly typed action name definitions. Choose one of these actions when reporting an event.
     */
    @StringDef({ACTION_SHOWN, ACTION_ACCEPTED, ACTION_DECLINED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Actions{}


    /**
     * Action related to a specific event.
     */
    public static final String ACTION_SHOWN = "shown";
    public static final String ACTION_ACCEPTED = "accepted";
    public static final String ACTION_DECLINED = "declined";


    public String bfgudid;
    public String raveId;
    public String policyId;
    public String bundleId;
    public String action;
    public String environment;
    public String sessionId;
    public String clientEventId;

    public long timestampClient;

    /**
     * Set by gdprReporting while a request is pending; because it is transient, a restored event
     * always reads false.
     */
    private transient boolean mInFlight;

    public gdprReportingData(@NonNull String policyId, @NonNull @Actions String action) {
        this.policyId = policyId;
        this.action = action;
        this.bfgudid = bfgUtils.bfgUDID();
        this.raveId = bfgRaveInternal.sharedInstance().nonNullRaveId();
        this.bundleId = bfgUtils.getAppIdentifier();
        this.environment = bfgReporting.sharedInstance().getMTSEnvironment();
        this.sessionId = bfgSettings.getString("session_id", "");
        // A fresh random UUID per event; gdprReporting finds and removes queued events by this
        // value.
        this.clientEventId = UUID.randomUUID().toString();
        // Whole seconds, by integer division: an adjusted time of 1 700 000 001 999 ms becomes 1
        // 700 000 001.
        this.timestampClient = bfgTimeManager.adjustedNowMs() / DateUtils.SECOND_IN_MILLIS;
    }

    public String toJsonString() {
        Gson gson = new GsonBuilder().create();

        return gson.toJson(this);
    }

    public boolean isInFlight() {
        return mInFlight;
    }

    public void setInFlight(boolean inFlight) {
        this.mInFlight = inFlight;
    }

    @Override
    public JsonElement serialize(Collection <?> src, Type typeOfSrc, JsonSerializationContext context)
    {
        // Removes null or empty collections from the payload.

        if (src == null || src.isEmpty()) // exclusion is made here
            return null;

        // Each element goes through the context, so any adapters registered with that Gson
        // instance still apply.
        JsonArray array = new JsonArray();

        for (Object child : src) {
            JsonElement element = context.serialize(child);
            array.add( element );
        }

        return array;
    }
}
