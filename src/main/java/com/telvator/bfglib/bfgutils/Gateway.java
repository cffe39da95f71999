package com.telvator.bfglib.bfgutils;

import java.util.concurrent.CountDownLatch;

/**
 * A one-shot latch. Threads calling waitUntilOpen block until open is called once; after that the
 * gateway stays open and waitUntilOpen returns at once.
 */
public class Gateway {
    private final String mName;
    private final boolean mUseSettings;
    private final CountDownLatch mLatch = new CountDownLatch(1);

    public Gateway(String name) {
        this(name, true);
    }

    /**
     * @param useSettings false for a gateway that bfgSettings itself waits on, so the gateway
     *                    never reads settings
     */
    public Gateway(String name, boolean useSettings) {
        mName = name;
        mUseSettings = useSettings;
    }

    public void open() {
        mLatch.countDown();
    }

    public boolean isOpen() {
        return mLatch.getCount() == 0;
    }

    public void waitUntilOpen() {
        boolean interrupted = false;
        while (true) {
            try {
                mLatch.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
