package com.telvator.bfglib.bfgutils;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Many readers or one writer. Each lock call must be paired with its unlock call on the same
 * thread.
 */
public class bfgReadWriteLock {
    private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

    public void lockRead() {
        mLock.readLock().lock();
    }

    public void unlockRead() {
        mLock.readLock().unlock();
    }

    public void lockWrite() {
        mLock.writeLock().lock();
    }

    public void unlockWrite() {
        mLock.writeLock().unlock();
    }
}
