package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.support.annotation.NonNull;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * IabHelper that queues its asynchronous operations instead of refusing one while another runs.
 */
public class bfgIabHelper extends IabHelper {

    private final ThreadPoolExecutor mRequestQueue;

    /**
     * @param requestQueueSize how many operations may wait; beyond it they are refused with
     *                         IllegalStateException
     */
    public bfgIabHelper(@NonNull Activity activity, @NonNull String base64PublicKey, int requestQueueSize) {
        super(activity, base64PublicKey);
        mRequestQueue = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(requestQueueSize));
    }

    /**
     * Runs the operations one at a time, in the order given.
     */
    @Override
    protected void runAsync(@NonNull Runnable operation) {
        try {
            mRequestQueue.execute(operation);
        } catch (RejectedExecutionException e) {
            throw new IllegalStateException("Too many in-app billing operations are waiting.", e);
        }
    }
}
