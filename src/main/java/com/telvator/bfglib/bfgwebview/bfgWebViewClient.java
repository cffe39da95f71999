package com.telvator.bfglib.bfgwebview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvator.bfglib.bfgManager;

/**
 * Web view client of the GDN pages. It tells its host when a page has loaded, failed to load or
 * asked to close. One client may serve several web views, so each call names the view. A page asks
 * to close by opening CLOSE_URL; any other link opens outside the GDN.
 */
public class bfgWebViewClient extends WebViewClient
{
    public static final String CLOSE_URL = "bfg://close";

    /**
     * Implemented by the activity that hosts the web views.
     */
    public interface OnWebClientInteraction
    {
        void onPageLoadFinishedNotification(WebView finishedView);
        void onReceivedError(WebView failedWebView);
        void onWebViewRequestsClose();
    }

    private final OnWebClientInteraction mHost;

    public bfgWebViewClient(OnWebClientInteraction host)
    {
        mHost = host;
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        mHost.onPageLoadFinishedNotification(view);
    }

    // Reached for main-frame errors only, on every API level.
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        mHost.onReceivedError(view);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        if (CLOSE_URL.equals(url))
        {
            mHost.onWebViewRequestsClose();
        }
        else
        {
            bfgManager.sharedInstance().navigateToURL(url);
        }
        return true;
    }
}
