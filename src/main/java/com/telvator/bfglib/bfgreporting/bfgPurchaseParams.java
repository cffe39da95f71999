package com.telvator.bfglib.bfgreporting;

/**
 * The data of a purchase MTS event: the purchase as Purchase holds it after verification, and where
 * in the game it was bought, as the game reported it through bfgGameReporting.
 */
public class bfgPurchaseParams
{
    public String productId;
    public String orderId;
    public String price;
    public String priceMicros;
    public String currencyCode;
    public String receipt;
    public String playSessionId;
    public String serverTxTime;
    public String purchaseLocation = bfgGameReporting.sharedInstance().getPurchaseLocation();
    public Float playerSpend = bfgGameReporting.sharedInstance().getPlayerSpend();
    public String lastLevelPlayed = bfgGameReporting.sharedInstance().getLastLevelPlayed();
}
