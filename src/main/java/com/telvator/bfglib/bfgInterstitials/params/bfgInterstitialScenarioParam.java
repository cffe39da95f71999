package com.telvator.bfglib.bfgInterstitials.params;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An interstitial scenario, as read by Gson from the scenario service's JSON once its localized
 * values are flattened. The downloaded images are kept beside it, keyed by URL.
 */
public class bfgInterstitialScenarioParam {
    public String id;
    public List<bfgInterstitialTransitionParam> transitions = new ArrayList<>();

    private transient Map<String, Bitmap> mImages = new HashMap<>();

    /**
     * @return true when the scenario holds everything needed to present it
     */
    public boolean jsonIsValid() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * @return the URL of every image the scenario shows
     */
    public List<String> allAssets() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void cacheImage(String url, Bitmap image) {
        mImages.put(url, image);
    }
}
