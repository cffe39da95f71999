package com.telvator.bfglib.bfgutils;

/**
 * Named timers: start marks the beginning of a span and stop logs how long it took.
 */
public class PerfMon {
    public static void start(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void stop(String name) {
        throw new UnsupportedOperationException("not written yet");
    }
}
