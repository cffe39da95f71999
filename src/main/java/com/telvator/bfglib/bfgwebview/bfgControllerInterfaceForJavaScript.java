package com.telvator.bfglib.bfgwebview;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Lets a GDN page's script report whether the page is a valid GDN page. Each web view gets its own
 * instance, so the report names the view it came from.
 */
public class bfgControllerInterfaceForJavaScript
{
    private final bfgWebGDNViewController mController;
    private final WebView mWebView;

    public bfgControllerInterfaceForJavaScript(bfgWebGDNViewController controller, WebView webView)
    {
        mController = controller;
        mWebView = webView;
    }

    @JavascriptInterface
    public void ReportPageValid()
    {
        mController.ReportPageVerification(true, mWebView);
    }

    @JavascriptInterface
    public void ReportPageInvalid()
    {
        mController.ReportPageVerification(false, mWebView);
    }
}
