package com.telvator.bfglib.bfgreporting;

/**
 * The data of a purchase MTS event.
 */
public class bfgPurchaseParams
{
    public String productId;
}
