package com.telvator.bfglib.bfgreporting;

import android.text.format.DateUtils;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.bfgUtils;

/**
 * The envelope of one MTS event: its type and its data (for example bfgCustomEventParams or
 * bfgPurchaseParams), written as JSON by Gson.
 */
public class bfgMTSWrapperParams
{
    public String eventType;
    public Object data;

    public String bfgudid;
    public String raveId;
    public long userId;
    public String sessionId;
    public String playSessionId;
    public String bundleId;
    public String appVersion;
    public String appStore;
    public String environment;
    public String platform;
    /**
     * Seconds since the epoch, server aligned.
     */
    public long timestampClient;

    /**
     * Fills the identifiers common to every event.
     */
    public void populateWithDefaultValues()
    {
        bfgManager manager = bfgManager.sharedInstance();
        bfgudid = bfgUtils.bfgUDID();
        raveId = bfgRaveInternal.sharedInstance().nonNullRaveId();
        userId = manager.userID();
        sessionId = bfgSettings.getString("session_id", "");
        playSessionId = ((bfgManagerInternal) manager).playSessionId;
        bundleId = bfgUtils.getAppIdentifier();
        appVersion = bfgUtils.getAppVersionCode();
        appStore = bfgSettings.getString("app_store", "google");
        environment = bfgReporting.sharedInstance().getMTSEnvironment();
        platform = "android";
        timestampClient = bfgTimeManager.adjustedNowMs() / DateUtils.SECOND_IN_MILLIS;
    }
}
