package com.telvator.bfglib.bfgutils;

import com.telvator.bfglib.bfgSettings;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named timers: start marks the beginning of a span and stop logs how long it took, when the
 * enablePerfMon setting is on. Neither call waits for the settings: before they are loaded, stop
 * logs nothing.
 */
public class PerfMon {
    private static final String TAG = "PerfMon";
    private static final ConcurrentHashMap<String, Long> sStartTimes = new ConcurrentHashMap<>();

    public static void start(String name) {
        sStartTimes.put(name, System.nanoTime());
    }

    public static void stop(String name) {
        Long startTime = sStartTimes.remove(name);
        if (startTime != null && bfgSettings.isInitialized() && bfgSettings.getBoolean(bfgSettings.BFG_SETTING_ENABLE_PERFMON, false)) {
            bfgLog.d(TAG, String.format(Locale.US, "%s took %d ms", name, (System.nanoTime() - startTime) / 1000000));
        }
    }
}
