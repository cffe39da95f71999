// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the scene pack's assets under resources/default/: strings by key from strings.json (a key
 * without text reads as itself), scene XML, CSS and images, each kept once read. Missing assets
 * give null.
 */
public class RaveAssetsContext
{
    private static final String ROOT = "resources/default/";
    private static final RaveAssetsContext sInstance = new RaveAssetsContext();

    private final Map<String, Object> mCache = new HashMap<>();
    private JSONObject mStrings;

    public static RaveAssetsContext getInstance() {
        return sInstance;
    }

    public synchronized String getString(Context context, String key) {
        if (mStrings == null) {
            byte[] json = read(context, "strings.json");
            try {
                mStrings = json == null ? new JSONObject() : new JSONObject(new String(json, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                mStrings = new JSONObject();
            }
        }
        return mStrings.optString(key, key);
    }

    public String getXmlScene(Context context, String name) {
        return getText(context, name);
    }

    public String getCss(Context context, String name) {
        return getText(context, name);
    }

    /**
     * @param name the image's path, with or without its .png extension
     */
    public synchronized Bitmap getImage(Context context, String name) {
        if (!mCache.containsKey(name)) {
            byte[] bytes = read(context, name);
            if (bytes == null) {
                bytes = read(context, name + ".png");
            }
            mCache.put(name, bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        }
        return (Bitmap) mCache.get(name);
    }

    private synchronized String getText(Context context, String name) {
        if (!mCache.containsKey(name)) {
            byte[] bytes = read(context, name);
            mCache.put(name, bytes == null ? null : new String(bytes, StandardCharsets.UTF_8));
        }
        return (String) mCache.get(name);
    }

    private static byte[] read(Context context, String name) {
        Context source = context != null ? context : MidaLor.getManager().getMediator().getContext();
        try (InputStream in = source.getAssets().open(ROOT + name)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
