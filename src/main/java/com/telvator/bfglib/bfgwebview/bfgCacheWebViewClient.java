package com.telvator.bfglib.bfgwebview;

import android.webkit.WebViewClient;

/**
 * Web view client of the GDN preload. It fills the response cache that bfgWebGDNViewController
 * reads before it shows the GDN.
 */
public class bfgCacheWebViewClient extends WebViewClient
{
    private String mGDNDynamicUrl;

    public void setGDNDynamicUrl(String url)
    {
        mGDNDynamicUrl = url;
    }
}
