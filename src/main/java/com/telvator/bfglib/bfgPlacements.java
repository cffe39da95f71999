package com.telvator.bfglib;

import android.support.annotation.NonNull;

/**
 * The bfgPlacements class provides an API for your app to log each time a Placement occurs.
 */
public abstract class bfgPlacements {
    private static final String TAG = "bfgPlacements";
    /**
     * The static sharedInstance property contains a reference to the singleton bfgPlacements instance.
     */
    @NonNull
    public static bfgPlacements sharedInstance() {
        // The concrete singleton comes from bfgPlacementsInternal. This class only declares the
        // logging API and the shared placement and payload string constants. The string values,
        // not the Java constant names, are what gets logged or used as keys. Changing a value
        // changes what is reported for every caller that uses the constant, while renaming a
        // constant changes nothing that is recorded.
        return bfgPlacementsInternal.sharedInstance();
    }
    
    /**
     * Logs a placement.
     *
     * @param placementName name of the placement to be logged, one of platform defined placements in bfgPlacements or a string defined dynamically by the publisher
     */
    public abstract void logPlacement(@NonNull String placementName);
    /**
     * Sets whether placements are suppressed.
     */
    public abstract void setSuppressPlacement(boolean suppress);
    
    
    //===============================================
    // Placement names
    //===============================================
    /** Placement that gets sent out every time the title screen is shown */
    public static final String BFG_PLACEMENT_MAINMENU_SHOWN = "mainmenu_shown";
    /** Placement that gets sent out every time the game launches */
    public static final String BFG_PLACEMENT_GAME_LAUNCHED = "game_launched";
    /** Placement that gets sent out every time the game is resumed (foregrounded) */
    public static final String BFG_PLACEMENT_GAME_RESUMED = "game_resumed";
    /** Placement that gets sent out every time the game is completed */
    public static final String BFG_PLACEMENT_GAME_COMPLETED = "game_completed";
    /** Placement that gets sent out every time the options screen is shown */
    public static final String BFG_PLACEMENT_OPTIONS_SHOWN = "options_shown";

    /** Placement that gets sent out every time a paywall in the main menu is opened */
    public static final String BFG_PLACEMENT_MAINMENU_PAYWALL_OPENED = "mainmenu_paywall_opened";
    /** Placement that gets sent out every time a paywall in the main menu is closed */
    public static final String BFG_PLACEMENT_MAINMENU_PAYWALL_CLOSED = "mainmenu_paywall_closed";
    /** Placement that gets sent out every time a game end paywall is opened */
    public static final String BFG_PLACEMENT_END_PAYWALL_OPENED = "end_paywall_opened";
    /** Placement that gets sent out every time a game end paywall is closed */
    public static final String BFG_PLACEMENT_END_PAYWALL_CLOSED = "end_paywall_closed";
    /** Placement that gets sent out every time the more games screen is shown */
    public static final String BFG_PLACEMENT_MOREGAMES_OPENED = "moregames_opened";
    /** Placement that gets sent out when the more games screen is closed */
    public static final String BFG_PLACEMENT_MOREGAMES_CLOSED = "moregames_closed";
    /** Placement that gets sent out each time the user is asked if they want to rate the game */
    public static final String BFG_PLACEMENT_RATE_GAME = "rate_game";
    /** Placement that gets sent out each time the user is rewarded for an acheivement */
    public static final String BFG_PLACEMENT_ACHEIVEMENT_EARNED = "achievement_earned";
    /** Placement that gets sent out each time the user plays a minigame */
    public static final String BFG_PLACEMENT_MINIGAME_STARTED = "minigame_started";
    /** Placement that gets sent out each time a minigame is skipped */
    public static final String BFG_PLACEMENT_MINIGAME_SKIPPED = "minigame_skipped";
    /** Placement that gets sent out each time a minigame is finished */
    public static final String BFG_PLACEMENT_MINIGAME_FINISHED = "minigame_finished";
    /** Placement that gets sent out each time a level is started */
    public static final String BFG_PLACEMENT_LEVEL_STARTED = "level_started";
    /** Placement that gets sent out each time a level is finished */
    public static final String BFG_PLACEMENT_LEVEL_FINISHED = "level_finished";
    /** Placement that gets sent out each time the user clicks the hint button */
    public static final String BFG_PLACEMENT_GAME_HINT = "game_hint";


    //===============================================
    // Payload keys for placement dictionary parameters...
    //===============================================
    /** Key for the name of the content or feature associated with a placement. */
    public static final String BFG_PLACEMENT_CONTENT_NAME_KEY = "contentName";

    //===============================================
    // Payload keys for placement dictionary parameters when the placement is related to a reward that has been earned.
    //===============================================
    /** Key for reward quantity. */
    public static final String BFG_PLACEMENT_REWARD_QUANTITY_KEY = "rewardQuantity";
    /** Key for reward name. */
    public static final String BFG_PLACEMENT_REWARD_NAME_KEY = "rewardName";
    /** Key for reward receipt. */
    public static final String BFG_PLACEMENT_REWARD_RECEIPT_KEY = "rewardReceipts";

    //===============================================
    // Payload keys for placement dictionary parameters when the placement is related to one of the In-App Purchase paywalls.
    //===============================================
    /** Key for placements with purchasing topics, this is the product ID for the given placement. */
    public static final String BFG_PLACEMENT_PURCHASE_PRODUCTID_KEY = "purchaseProductID";
    /** Key for placements with purchase topics, this is the quantity of the item being purchased. */
    public static final String BFG_PLACEMENT_PURCHASE_QUANTITY_KEY = "purchaseQuantity";
    /** Key for placements with purchasing topics, this is the name of the item being purchased. */
    public static final String BFG_PLACEMENT_PURCHASE_ITEM_KEY = "purchaseItem";

    //===============================================
    // Notification placement names
    //===============================================
    public static final String BFG_NOTIFICATION_PLACEMENT_PAYLOAD = "BFG_NOTIFICATION_PLACEMENT_PAYLOAD";
    /**
     * Content values for notification placements. Each value is the same text as its constant's
     * name, matching the BFGRATING notification names used in bfgNotificationUI.
     */
    public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE = "BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE";
    public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD = "BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD";
}
