package com.telvator.bfglib.bfgwebview;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Web view client of the GDN preload. It fills the response cache that bfgWebGDNViewController
 * reads before it shows the GDN. A web view keeps its own cache, so once the preload has loaded,
 * the dynamic page and the static page beside it are fetched through the installed
 * HttpResponseCache.
 */
public class bfgCacheWebViewClient extends WebViewClient
{
    private static final String TAG = "bfgCacheWebViewClient";
    private String mGDNDynamicUrl;

    public void setGDNDynamicUrl(String url)
    {
        mGDNDynamicUrl = url;
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        final String dynamicUrl = mGDNDynamicUrl;
        if (dynamicUrl == null)
        {
            return;
        }
        // The static page has the same query under the path "static/".
        Uri dynamicUri = Uri.parse(dynamicUrl);
        final String staticUrl = dynamicUri.buildUpon().path(dynamicUri.getPath() + "static/").build().toString();
        bfgUtils.runTaskOnBackgroundThread(new Runnable()
        {
            @Override
            public void run()
            {
                cache(dynamicUrl);
                cache(staticUrl);
            }
        });
    }

    private static void cache(String url)
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setUseCaches(true);
            // The body must be read to its end for the cache to keep it.
            InputStream body = connection.getInputStream();
            byte[] buffer = new byte[8192];
            while (body.read(buffer) != -1)
            {
            }
            body.close();
        }
        catch (IOException e)
        {
            bfgLog.debug(TAG, "GDN page not cached: " + url + " " + e);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}
