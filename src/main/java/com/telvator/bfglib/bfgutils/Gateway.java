package com.telvator.bfglib.bfgutils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A one-shot latch. Threads calling waitUntilOpen block until open is called once; after that the
 * gateway stays open and waitUntilOpen returns at once. A gateway still closed after
 * WAIT_LIMIT_SECONDS means its class was never initialized (bfgManager not started, or its
 * initialization failed): waitUntilOpen then throws IllegalStateException, which callers such as
 * bfgAppUtils.getAppStoreName expect.
 */
public class Gateway {
    private static final long WAIT_LIMIT_SECONDS = 10;

    private final String mName;
    private final CountDownLatch mLatch = new CountDownLatch(1);

    public Gateway(String name) {
        mName = name;
    }

    /**
     * @param useSettings false for a gateway that bfgSettings itself waits on; no gateway reads
     *                    settings, so it changes nothing
     */
    public Gateway(String name, boolean useSettings) {
        this(name);
    }

    public void open() {
        mLatch.countDown();
    }

    public boolean isOpen() {
        return mLatch.getCount() == 0;
    }

    public void waitUntilOpen() {
        boolean interrupted = false;
        boolean opened;
        while (true) {
            try {
                opened = mLatch.await(WAIT_LIMIT_SECONDS, TimeUnit.SECONDS);
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        if (!opened) {
            throw new IllegalStateException(mName + " was not initialized");
        }
    }
}
