package com.telvator.bfglib.BackgroundInitialization;

import android.support.annotation.NonNull;

import java.util.ArrayList;

/**
 * Runs initialization steps so that each one starts only after the steps it depends on have
 * finished. Returns once every step has finished.
 */
public class BackgroundInitialization {
    public void initializeSingletons(@NonNull ArrayList<ClassDependency> classDependencies) {
        throw new UnsupportedOperationException("not written yet");
    }
}
