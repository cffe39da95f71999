package com.telvator.bfglib.bfgInterstitials.params;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An interstitial scenario, as read by Gson from the scenario service's JSON once its localized
 * values are flattened, e.g. {"id":"s1","language":"en","image":URL,"transitions":[{"id":"t1",
 * "type":"DISMISS","label":{"en":"Close"},"tracking":{"clicked":1,"channelSourceId":"c1"}}]}.
 * The image fills the screen under the transitions' controls. The downloaded images are kept
 * beside it, keyed by URL.
 */
public class bfgInterstitialScenarioParam {
    public String id;
    public String image;
    public List<bfgInterstitialTransitionParam> transitions = new ArrayList<>();

    private transient Map<String, Bitmap> mImages = new HashMap<>();

    /**
     * @return true when the scenario holds everything needed to present it
     */
    public boolean jsonIsValid() {
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(image) || transitions == null) {
            return false;
        }
        for (bfgInterstitialTransitionParam transition : transitions) {
            if (transition == null || TextUtils.isEmpty(transition.id) || transition.type == null
                    || !bfgInterstitialTransitionParam.TYPES.contains(transition.type.toUpperCase(Locale.US))
                    || (transition.type.equalsIgnoreCase("OVERLAY") && TextUtils.isEmpty(transition.overlay))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the URL of every image the scenario shows
     */
    public List<String> allAssets() {
        List<String> assets = new ArrayList<>();
        assets.add(image);
        for (bfgInterstitialTransitionParam transition : transitions) {
            if (transition.overlay != null) {
                assets.add(transition.overlay);
            }
        }
        return assets;
    }

    public void cacheImage(String url, Bitmap image) {
        mImages.put(url, image);
    }

    public Bitmap getImage(String url) {
        return mImages.get(url);
    }
}
