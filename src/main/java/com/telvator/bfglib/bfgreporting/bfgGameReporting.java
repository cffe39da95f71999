/*
 * Game event reporting: most log methods send one fixed placement name to bfgPlacements. The main
 * menu and paywall "shown" methods also record where a purchase screen was opened, and
 * getPurchaseLocation reads that back. logCustomEvent checks its arguments and may hand the event
 * to bfgKontagent first. If that succeeds, it merges the arguments into one table and sends it
 * through bfgReporting. Rewarded video views are sent right away as a telemetry report, and player
 * spend and last level played are kept as nullable state on the single shared instance.
 */
package com.telvator.bfglib.bfgreporting;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgPlacements;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Hashtable;

public class bfgGameReporting {
    public static final String BFG_DEFAULT_D1_STRING = "gameplay";
    public static final int BFG_PURCHASE_BUTTON_BUY = 0;
    public static final int BFG_PURCHASE_BUTTON_CLOSE = 3;
    public static final int BFG_PURCHASE_BUTTON_LATER = 2;
    public static final int BFG_PURCHASE_BUTTON_RESTORE = 1;
    public static final String BFG_PURCHASE_TYPE_MAIN = "main";
    public static final String BFG_PURCHASE_TYPE_PAYWALL = "paywall";
    public static final String BFG_PURCHASE_TYPE_UNDEFINED = "undefined";
    public static final String TAG = "bfgGameReporting";
    /**
     * Stays null until setPlayerSpend is first called, which is why the getter returns a nullable
     * Float.
     */
    private Float mPlayerSpend;
    private String mLastLevelPlayed = null;
    @NonNull
    private String mPurchaseLocation = BFG_PURCHASE_TYPE_UNDEFINED;

    private bfgGameReporting() {
        this.mPlayerSpend = null;
    }

    /**
     * The JVM initialises this holder class once, on first access, so INSTANCE is created lazily,
     * the first time sharedInstance runs.
     */
    private static class bfgGameReporting_SingletonWrapper {
        static final bfgGameReporting INSTANCE = new bfgGameReporting();

        private bfgGameReporting_SingletonWrapper() {
        }
    }

    @NonNull
    public static bfgGameReporting sharedInstance() {
        return bfgGameReporting_SingletonWrapper.INSTANCE;
    }

    @NonNull
    public final String getPurchaseLocation() {
        return this.mPurchaseLocation;
    }

    public void logMainMenuShown() {
        bfgPlacements.sharedInstance().logPlacement("mainmenu_shown");
    }

    public void logOptionsShown() {
        bfgPlacements.sharedInstance().logPlacement("options_shown");
    }

    public void logLevelStart(@Nullable String levelID) {
        bfgPlacements.sharedInstance().logPlacement("level_started");
    }

    public void logLevelFinished(@Nullable String levelID) {
        bfgPlacements.sharedInstance().logPlacement("level_finished");
    }

    public void logMiniGameStart(@Nullable String miniGameID) {
        bfgPlacements.sharedInstance().logPlacement("minigame_started");
    }

    public void logMiniGameSkipped(@Nullable String miniGameID) {
        bfgPlacements.sharedInstance().logPlacement("minigame_skipped");
    }

    public void logMiniGameFinished(@Nullable String miniGameID) {
        bfgPlacements.sharedInstance().logPlacement("minigame_finished");
    }

    public void logAchievementEarned(@Nullable String achievementID) {
        bfgPlacements.sharedInstance().logPlacement("achievement_earned");
    }

    public void logIAPButtonTapped(int purchaseButton) {
        String buttonString = "";
        // Any other value leaves the label as an empty string.
        switch (purchaseButton) {
            case BFG_PURCHASE_BUTTON_BUY:
                buttonString = "buy";
                break;
            case BFG_PURCHASE_BUTTON_RESTORE:
                buttonString = "restore";
                break;
            case BFG_PURCHASE_BUTTON_LATER:
                buttonString = "later";
                break;
            case BFG_PURCHASE_BUTTON_CLOSE:
                buttonString = "close";
                break;
        }
        Hashtable<String, String> eventDataHashtable = new Hashtable<>();
        eventDataHashtable.put("button", buttonString);
    }

    public void logGameCompleted() {
        bfgPlacements.sharedInstance().logPlacement("game_completed");
    }

    public void logGameHintRequested() {
        bfgPlacements.sharedInstance().logPlacement("game_hint");
    }

    public void logPurchaseMainMenuShown() {
        bfgPlacements.sharedInstance().logPlacement("mainmenu_paywall_opened");
        // The location is set after the placement is logged. Closing the main menu leaves it as
        // main until a paywall is shown.
        this.mPurchaseLocation = BFG_PURCHASE_TYPE_MAIN;
    }

    public void logPurchaseMainMenuClosed() {
        // Only a placement is logged here; mPurchaseLocation keeps its last value.
        bfgPlacements.sharedInstance().logPlacement("mainmenu_paywall_closed");
    }

    public void logPurchasePayWallShown(@Nullable String paywallID) {
        bfgPlacements.sharedInstance().logPlacement("end_paywall_opened");
        // Overwrites any earlier main value, so the location reflects the most recent purchase
        // screen shown.
        this.mPurchaseLocation = BFG_PURCHASE_TYPE_PAYWALL;
    }

    public void logPurchasePayWallClosed(@Nullable String paywallID) {
        bfgPlacements.sharedInstance().logPlacement("end_paywall_closed");
    }

    public boolean logCustomEvent(@NonNull String name, @Nullable Integer value, @Nullable Integer level, @Nullable String details1, @Nullable String details2, @Nullable String details3, @NonNull Hashtable<String, Object> data) {
        boolean success = true;
        // Either failed check marks the event unsuccessful, with the given message.
        if (!bfgAssert.isNotNull(name, "name param cannot be null in logCustomEvent") || !bfgAssert.isNotNull(data, "data param cannot be null in logCustomEvent")) {
            success = false;
        }
        // When Kontagent is enabled its result decides whether the event is also sent to MTS
        if (bfgKontagent.sharedInstance().isEnabled()) {
            success = bfgKontagent.logCustomEvent(name, value, level, details1, details2, details3, data);
        }
        if (success) {
            // The numeric user ID is turned into its decimal text form, for example 42 becomes
            // "42", and is stored under the key "s".
            String userID = Long.toString(bfgManager.sharedInstance().userID());
            logCustomEventToMTS(name, userID, value, level, details1, details2, details3, data);
        }
        return success;
    }

    private void logCustomEventToMTS(@NonNull String name, @Nullable String userID, @Nullable Integer value, @Nullable Integer level, @Nullable String details1, @Nullable String details2, @Nullable String details3, @NonNull Hashtable<String, Object> data) {
        // Works on a copy of the caller's table, so the caller's Hashtable is not changed. Keys
        // added after putAll replace any with the same name from data. For example, data holding
        // level "x" with level 3 sends level 3.
        Hashtable<String, Object> eventData = new Hashtable<>();
        eventData.putAll(data);
        // Hashtable rejects null values, so optional fields are only added when present.
        if (value != null) eventData.put("value", value);
        if (level != null) eventData.put("level", level);
        eventData.put("s", userID);
        // An empty name is left out, which means a "name" entry copied from data survives in that
        // case.
        if (!TextUtils.isEmpty(name)) {
            eventData.put("name", name);
        }
        // A null or empty details1 falls back to BFG_DEFAULT_D1_STRING. details1 is also the
        // event name passed to bfgReporting below.
        if (TextUtils.isEmpty(details1)) {
            details1 = BFG_DEFAULT_D1_STRING;
        }
        eventData.put("details1", details1);
        if (!TextUtils.isEmpty(details2)) {
            eventData.put("details2", details2);
        }
        if (!TextUtils.isEmpty(details3)) {
            eventData.put("details3", details3);
        }
        bfgReporting.sharedInstance().logCustomEvent(details1, eventData);
    }

    public void logCustomPlacement(@NonNull String placementName) {
        bfgPlacements.sharedInstance().logPlacement(placementName);
    }

    public void logRewardedVideoSeenWithProvider(@NonNull String videoProvider, @Nullable String videoLocation) {
        // A null or empty provider logs an error and returns before any report is built, so
        // nothing is sent.
        if (TextUtils.isEmpty(videoProvider)) {
            bfgLog.e(TAG, "logRewardedVideoEvent failed because videoProvider string was null or empty");
            return;
        }
        bfgMTSWrapperParams report = new bfgMTSWrapperParams();
        // eventType and data are assigned after the defaults are filled in, so these assignments
        // are what the report carries.
        report.populateWithDefaultValues();
        report.eventType = "bfgCustom";
        bfgCustomEventParams customParams = new bfgCustomEventParams();
        Hashtable<String, Object> eventData = new Hashtable<>();
        eventData.put("watchedVideo", 1);
        // Provider and location are lowercased, so "Provider_A" is sent as "provider_a".
        eventData.put("provider", videoProvider.toLowerCase());
        if (!TextUtils.isEmpty(videoLocation)) {
            // The videoLocation key is left out entirely when no location is given.
            eventData.put("videoLocation", videoLocation.toLowerCase());
        }
        customParams.eventData = eventData;
        customParams.eventName = "rewardedVideo";
        report.data = customParams;
        // The report goes to the bfgCustom v1 path under the telemetry endpoint built by
        // bfgReporting.urlForEndpoint.
        String url = bfgReporting.urlForEndpoint("/telemetry", "/bfgCustom/v1/");
        bfgReporting.sharedInstance().sendEventImmediately(report, url, true);
    }

    /**
     * Passes a null location, so the report carries only watchedVideo and provider.
     */
    public void logRewardedVideoSeenWithProvider(@NonNull String videoProvider) {
        logRewardedVideoSeenWithProvider(videoProvider, null);
    }

    @Nullable
    public Float getPlayerSpend() {
        return this.mPlayerSpend;
    }

    /**
     * The float is boxed on each call, and each call replaces the previous value. After the first
     * call, getPlayerSpend no longer returns null.
     */
    public void setPlayerSpend(float playerSpend) {
        this.mPlayerSpend = Float.valueOf(playerSpend);
    }

    @Nullable
    public String getLastLevelPlayed() {
        return this.mLastLevelPlayed;
    }

    /**
     * Replaces the previously stored level, which getLastLevelPlayed then returns.
     */
    public void setLastLevelPlayed(@NonNull String lastLevelPlayed) {
        bfgAssert.isNotNull(lastLevelPlayed, "lastLevelPlayed param cannot be null in setLastLevelPlayed");
        this.mLastLevelPlayed = lastLevelPlayed;
    }
}
