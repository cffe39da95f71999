package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgpurchase.Purchase;

/**
 * The data of a purchase MTS event: the purchase as the store reported it, and where in the game
 * it was made.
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
    public String purchaseLocation;
    public Float playerSpend;
    public String lastLevelPlayed;

    public bfgPurchaseParams(Purchase purchase)
    {
        productId = purchase.getSku();
        orderId = purchase.getOrderId();
        price = purchase.getPrice();
        priceMicros = purchase.getPriceMicros();
        currencyCode = purchase.getCurrencyCode();
        receipt = purchase.getReceipt();
        playSessionId = purchase.getPlaySessionId();
        serverTxTime = purchase.getServerTxTime();
        purchaseLocation = bfgGameReporting.sharedInstance().getPurchaseLocation();
        playerSpend = bfgGameReporting.sharedInstance().getPlayerSpend();
        lastLevelPlayed = bfgGameReporting.sharedInstance().getLastLevelPlayed();
    }
}
