// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Reads the scene pack's assets: strings by key, scene XML, CSS and images. Missing assets give
 * null.
 */
public class RaveAssetsContext
{
    private static final RaveAssetsContext sInstance = new RaveAssetsContext();

    public static RaveAssetsContext getInstance() {
        return sInstance;
    }

    public String getString(Context context, String key) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getXmlScene(Context context, String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getCss(Context context, String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Bitmap getImage(Context context, String name) {
        throw new UnsupportedOperationException("not written yet");
    }
}
