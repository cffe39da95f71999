package com.telvator.bfglib.bfgpurchase;

/**
 * Google Play product details and owned purchases.
 */
public class GoogleInventory extends PublicInventory<GooglePurchase> {
}
