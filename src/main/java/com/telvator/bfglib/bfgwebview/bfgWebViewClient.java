package com.telvator.bfglib.bfgwebview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view client of the GDN pages. It tells its host when a page has loaded, failed to load or
 * asked to close. One client may serve several web views, so each call names the view.
 */
public class bfgWebViewClient extends WebViewClient
{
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
}
