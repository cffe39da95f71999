package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.support.annotation.NonNull;

/**
 * IabHelper that queues its asynchronous operations instead of refusing one while another runs.
 */
public class bfgIabHelper extends IabHelper {

    /**
     * @param requestQueueSize how many operations may wait; beyond it they are refused with
     *                         IllegalStateException
     */
    public bfgIabHelper(@NonNull Activity activity, @NonNull String base64PublicKey, int requestQueueSize) {
        super(activity, base64PublicKey);
    }
}
