package com.telvator.bfglib.BackgroundInitialization;

import android.support.annotation.NonNull;

/**
 * One initialization step: its name, the work to run, and the names of the steps that must have
 * finished before it starts.
 */
public class ClassDependency {
    public final String name;
    public final Runnable initializer;
    public final String[] dependsOn;

    public ClassDependency(@NonNull String name, @NonNull Runnable initializer, String... dependsOn) {
        this.name = name;
        this.initializer = initializer;
        this.dependsOn = dependsOn;
    }
}
