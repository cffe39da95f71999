package com.telvator.bfglib.BackgroundInitialization;

import android.support.annotation.NonNull;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Runs initialization steps so that each one starts only after the steps it depends on have
 * finished. Steps whose dependencies are met run at the same time on background threads. A step
 * that throws is logged and counts as finished. Returns once every step has finished.
 */
public class BackgroundInitialization {
    private static final String TAG = BackgroundInitialization.class.getSimpleName();

    /**
     * Names of the finished steps; also the lock that the steps notify when they finish.
     */
    private final HashSet<String> mFinished = new HashSet<>();

    public void initializeSingletons(@NonNull ArrayList<ClassDependency> classDependencies) {
        ArrayList<ClassDependency> waiting = new ArrayList<>(classDependencies);
        synchronized (mFinished) {
            while (mFinished.size() < classDependencies.size()) {
                for (Iterator<ClassDependency> iterator = waiting.iterator(); iterator.hasNext(); ) {
                    final ClassDependency step = iterator.next();
                    if (mFinished.containsAll(Arrays.asList(step.dependsOn))) {
                        iterator.remove();
                        bfgUtils.runTaskOnBackgroundThread(new Runnable() {
                            @Override
                            public void run() {
                                runStep(step);
                            }
                        });
                    }
                }
                try {
                    mFinished.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private void runStep(@NonNull ClassDependency step) {
        try {
            step.initializer.run();
        } catch (Throwable e) {
            bfgLog.e(TAG, "Initialization of " + step.name + " failed", e);
        } finally {
            synchronized (mFinished) {
                mFinished.add(step.name);
                mFinished.notifyAll();
            }
        }
    }
}
