/*
 * Shows a web page inside this activity only when the page can already be read from the local HTTP
 * response cache; otherwise it finishes without showing anything. onCreate installs the cache,
 * pauses the app and calls attemptToShowGdn, which uses attemptToLoadWeb and isCached to pick the
 * dynamic page, or the static page with the dynamic one loading behind it in a second web view.
 * When a page finishes loading, onPageLoadFinishedNotification injects a check script, and
 * ReportPageVerification takes its result to either reveal the view through createViews or drop
 * it. A timer finishes the activity if no verification arrives in time. mTimer and mProgressDialog
 * are shared between that timer thread and the UI thread under the activity's monitor, and
 * onDestroy undoes the pause.
 */
package com.telvator.bfglib.bfgwebview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgLibPrefix;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgPlacements;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class bfgWebGDNViewController extends bfgActivity implements bfgWebViewClient.OnWebClientInteraction
{
    final private static String TAG = "bfgWebGDN";
    /**
     * Key passed to isColdStart in createViews; its result decides which button the page shows as
     * active.
     */
    private static final String ONETIME_SHOW_GDN = "onetimeShowingGdn";
    /**
     * Key passed to isColdStart in onInit; its result sets the windowed flag.
     */
    private static final String ONETIME_INIT_GDN_NEEDED = "onetimeInitWithGdnNeeded";
    /**
     * Must match the object name used by the script injected in onPageLoadFinishedNotification, or
     * the verification callbacks cannot be reached.
     */
    private static final String NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT = "bfgWebGDNViewControllerInterface";

    // Query param keys for the GDN urls
    private static final String BFG_QUERY_PARAM_APP_STORE = "appStore";
    private static final String BFG_QUERY_PARAM_APP_VERSION = "appVersion";
    private static final String BFG_QUERY_PARAM_COUNTRY_CODE = "countryCode";
    private static final String BFG_QUERY_PARAM_BFGLIB = "bfglib";
    private static final String BFG_QUERY_PARAM_BFGUDID = "bfgudid";
    private static final String BFG_QUERY_PARAM_BUNDLE_ID = "bundleID";
    private static final String BFG_QUERY_PARAM_DEVICE_CARRIER = "deviceCarrier";
    private static final String BFG_QUERY_PARAM_LANGUAGE = "language";
    private static final String BFG_QUERY_PARAM_OS_VERSION = "osVersion";
    private static final String BFG_QUERY_PARAM_API_LEVEL = "apiLevel";
    private static final String BFG_QUERY_PARAM_PLATFORM = "platform";
    private static final String BFG_QUERY_PARAM_RESOLUTION = "resolution";
    private static final String BFG_QUERY_PARAM_USER_ID = "userID";
    private static final String BFG_QUERY_PARAM_DEVICE_BRAND = "deviceBrand";
    private static final String BFG_QUERY_PARAM_DEVICE_MODEL = "deviceModel";

    /**
     * Loading dialog; it is dismissed and nulled by the timeout task, cancelLoadingState or
     * onDestroy, whichever runs first.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Null means the timeout has been cancelled; the timer task checks this under the activity
     * lock before acting.
     */
    protected Timer mTimer;
    /**
     * Both urls are built once in attemptToLoadWeb; createViews compares the foreground view's
     * original url against them to choose which shown event to report.
     */
    private String mStaticGdnUrl;
    private String mDynamicGdnUrl;

    /**
     * Foreground view, restricted to the cache; mBackgroundWebView exists only when the static
     * page was chosen.
     */
    protected WebView mWebView;
    protected WebView mBackgroundWebView;
    protected WebView mCacheCheckWebView;

    /**
     * Appends the app, device and user query parameters to the given url.
     *
     * @param rawurl The base url
     * @return The url with all query parameters added
     */
    public static String buildFullUrl(String rawurl)
    {
        // buildUpon keeps anything already in rawurl, and each call below adds one parameter after
        // it; Uri.Builder encodes the values.
        Uri.Builder url = Uri.parse(rawurl).buildUpon();

        url.appendQueryParameter(BFG_QUERY_PARAM_APP_STORE, bfgAppUtils.getAppStoreName());
        url.appendQueryParameter(BFG_QUERY_PARAM_APP_VERSION, bfgUtils.getAppVersionCode());
        url.appendQueryParameter(BFG_QUERY_PARAM_COUNTRY_CODE, Locale.getDefault().getCountry());
        // Zero-padded eight-digit lowercase hex, so a version value of 0x10203 becomes "00010203".
        url.appendQueryParameter(BFG_QUERY_PARAM_BFGLIB, String.format(Locale.US, "%08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT));
        url.appendQueryParameter(BFG_QUERY_PARAM_BFGUDID, bfgUtils.bfgUDID());
        url.appendQueryParameter(BFG_QUERY_PARAM_BUNDLE_ID, bfgUtils.getAppIdentifier());
        url.appendQueryParameter(BFG_QUERY_PARAM_DEVICE_CARRIER, bfgUtils.getDeviceCarrier());
        url.appendQueryParameter(BFG_QUERY_PARAM_LANGUAGE, bfgUtils.userPreferredLanguage());
        url.appendQueryParameter(BFG_QUERY_PARAM_OS_VERSION, String.valueOf(Build.VERSION.RELEASE));
        url.appendQueryParameter(BFG_QUERY_PARAM_API_LEVEL, String.valueOf(Build.VERSION.SDK_INT));
        url.appendQueryParameter(BFG_QUERY_PARAM_PLATFORM, "android");
        url.appendQueryParameter(BFG_QUERY_PARAM_RESOLUTION, bfgUtils.getResolution(true));
        url.appendQueryParameter(BFG_QUERY_PARAM_USER_ID, String.valueOf(bfgManager.sharedInstance().userID()));

        url.appendQueryParameter(BFG_QUERY_PARAM_DEVICE_BRAND, Build.MANUFACTURER);
        url.appendQueryParameter(BFG_QUERY_PARAM_DEVICE_MODEL, Build.MODEL);


        bfgLog.debug(TAG, "Built web GDN URL: " + url.build().toString());
        // build() is called twice above, and both calls produce the same string from the same
        // builder state.
        return url.build().toString();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without an initialized manager the activity finishes at once, before any layout, cache
        // or pause work.
        if(!bfgManager.isInitialized()) {
            bfgAppUtils.finishActivity(this);
        } else {
            if(bfgUtils.isTablet()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }

            try
            {
                // isCached's only-if-cached probes read through this installed cache, which is
                // capped at 10 MiB under the app cache directory.
                File httpCacheDir = new File(getCacheDir(), "http");
                long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
                HttpResponseCache.install(httpCacheDir, httpCacheSize);
            }
            catch (IOException e)
            {
                // Install failure is only logged; startup continues and the cache probes decide
                // what happens next.
                bfgLog.debug(TAG, "HttpResponseCache not available.");
            }

            // Placeholder layout; attemptToLoadWeb replaces it with the web view content.
            setContentView(R.layout.web_loading);
            // onInit runs before the load attempt, so the app is paused even when the activity
            // finishes immediately; onDestroy's resumeApp balances it.
            onInit();
            attemptToShowGdn();
        }
    }

    /**
     * Set up the windowed flag and pause the app.
     */
    public void onInit() {
        // Windowed is true unless the manager reports a cold start for this key.
        bfgManager.sharedInstance().setWindowed(!bfgManager.sharedInstance().isColdStart(ONETIME_INIT_GDN_NEEDED));
        bfgManager.pauseApp();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stored in whole seconds, with integer division truncating, so 90,500 ms becomes 90.
        bfgSettings.set("dashboard_last_shown_dtm", new Date().getTime()/DateUtils.SECOND_IN_MILLIS);
    }

    /**
     * Shows the bfgGdn if a cached page can be loaded.
     */
    public void attemptToShowGdn()
    {
        // False covers both the nothing-cached and the exception paths of attemptToLoadWeb; only
        // the exception path has not already finished the activity.
        if(!attemptToLoadWeb()) {
            bfgAppUtils.finishActivity(this);
        } else {
            // Try to show a loading screen
            try {
                int loadingResource = bfgUtils.getResourceId(this, "layout", "centered_progress_layout");
                // Indeterminate and not cancelable, so the user cannot dismiss it while waiting
                // for verification.
                mProgressDialog = ProgressDialog.show(this, null, null, true, false);
                mProgressDialog.setContentView(loadingResource);
            } catch(Exception e) {
                // just continue with no loading screen
            }

            // Timeout in milliseconds from the "gdnt" setting; "3000" gives 3 s, while a missing
            // value or a non-numeric one such as "abc" gives 6000.
            String gdnWaitTime = (String) bfgSettings.get("gdnt", "6000");

            int maxLoadDelay;
            try {
                maxLoadDelay = Integer.parseInt(gdnWaitTime);
            } catch (NumberFormatException e) {
                maxLoadDelay = 6000;
            }

            mTimer = new Timer();
            // This runs on the Timer's own thread, not the UI thread. It acts only if
            // verification has not cancelled the timer first through cancelLoadingState, which
            // takes the same lock.
            mTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // Same monitor as the synchronized cancelLoadingState, so a cancel and this
                    // task cannot interleave.
                    synchronized (bfgWebGDNViewController.this)
                    {
                        if (mTimer == null)
                        {
                            return;
                        }
                        bfgLog.debug(TAG, "Web GDN has timed out.");

                        if(mProgressDialog!=null)
                        {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                        bfgReporting.sharedInstance().recordGDNNotShown();
                        // Runs on the timer thread; the dialog dismiss above also happens off the
                        // UI thread.
                        bfgWebGDNViewController.this.finish();
                    }
                }
            }, maxLoadDelay);
        }
    }

    @SuppressLint("NewApi")
    public boolean attemptToLoadWeb()
    {
        try
        {
            // One client serves both web views; its callbacks pass the WebView, so the handlers
            // below can tell the foreground and background views apart.
            bfgWebViewClient webViewClient = new bfgWebViewClient(this);

            mWebView = new WebView(this);

            mWebView.setWebViewClient(webViewClient);
            // Stays invisible until createViews reveals it after a successful verification.
            mWebView.setVisibility(View.INVISIBLE);
            mWebView.setBackgroundColor(bfgUtils.getColorFromRes("transparent"));
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            // The foreground view never goes to the network; the background view below leaves the
            // cache mode unset.
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.addJavascriptInterface(new bfgControllerInterfaceForJavaScript(this, mWebView), NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT);

            String gdnUrl = bfgSettings.getString("gdn_url", "https://gdn.publisher.example/");
            // The static page sits at the base url plus "static/", and both urls get the same
            // query parameters.
            String gdnStaticUrl = gdnUrl + "static/";
            mStaticGdnUrl = buildFullUrl(gdnStaticUrl);
            mDynamicGdnUrl = buildFullUrl(gdnUrl);

            // The dynamic page is preferred whenever the cache already holds it.
            if(isCached(mDynamicGdnUrl))
            {
                bfgLog.debug(TAG, "Page is cached");
                mWebView.loadUrl(mDynamicGdnUrl);
                setContentView(mWebView);
            }
            else if(isCached(mStaticGdnUrl))
            {
                // The static page is shown first while the background view fetches the dynamic
                // page; createViews swaps to the background view once it verifies.
                bfgLog.debug(TAG, "We are using the static_gdn");
                mWebView.loadUrl(mStaticGdnUrl);

                RelativeLayout layout = new RelativeLayout(this);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                layout.addView(mWebView, layoutParams);

                mBackgroundWebView = new WebView(this);
                mBackgroundWebView.setWebViewClient(webViewClient);
                mBackgroundWebView.setVisibility(View.INVISIBLE);
                mBackgroundWebView.setBackgroundColor(bfgUtils.getColorFromRes("transparent"));
                // setLayerType needs API 11, so older devices get a scroll bar style instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    mBackgroundWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                else
                {
                    mBackgroundWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                }

                mBackgroundWebView.getSettings().setJavaScriptEnabled(true);
                mBackgroundWebView.addJavascriptInterface(new bfgControllerInterfaceForJavaScript(this, mBackgroundWebView), NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT);
                mBackgroundWebView.loadUrl(mDynamicGdnUrl);
                layout.addView(mBackgroundWebView, layoutParams);
                setContentView(layout);
            }
            else
            {
                bfgLog.debug(TAG, "Nothing is cached");
                // Reports and finishes here, and the false return makes attemptToShowGdn finish
                // again.
                bfgReporting.sharedInstance().recordGDNNotShown();
                bfgAppUtils.finishActivity(this);
                return false;
            }

            return true;
        }
        catch(Exception e)
        {
            // Any setup failure is reported as not shown; the caller then finishes the activity.
            bfgLog.e(TAG, "Unable to load the GDN web view", e);
            bfgReporting.sharedInstance().recordGDNNotShown();
        }
        return false;
    }

    /**
     * This method will check to see if the url has been cached.
     *
     * @param url The url to check to see if it is cached
     * @return True if it is cached false if it isn't
     */
    private boolean isCached(String url)
    {
        bfgLog.debug(TAG, "isCached() called with: " + "url = [" + url + "]");
        HttpURLConnection connection = null;
        try
        {
            // only-if-cached stops the request from reaching the network, so an uncached url makes
            // the connection or getInputStream throw, and both catch blocks turn that into false.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.addRequestProperty("Cache-Control", "only-if-cached");
            connection.setUseCaches(true);
            connection.connect();
            InputStream cached = connection.getInputStream();

            // The content is never read; opening the stream is enough to show a cached response
            // exists.
            cached.close();
            return true;
        }
        catch(FileNotFoundException e)
        {
            bfgLog.debug(TAG, "isCached() FileNotFoundException. Not cached.");
            return false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            bfgLog.e(TAG, "isCached() Exception: " + e);
            return false;
        }
        finally
        {
            if(connection != null)
            {
                // Runs on every path, including the early returns in the catch blocks.
                connection.disconnect();
            }
        }
    }

    protected void createViews(WebView loadedWebView)
    {
        bfgLog.debug(TAG, "GDN page load succeeded.  Web view controller displaying web view.");

        bfgLog.debug(TAG, "Injecting Javascript to select button.");
        // On a cold start, the continue button is made active and the background turns blue;
        // otherwise the resume button is active.
        if (bfgManager.sharedInstance().isColdStart(ONETIME_SHOW_GDN))
        {
            loadedWebView.loadUrl("javascript:$('#btn-resume').removeClass('active');");
            loadedWebView.loadUrl("javascript:$('#btn-continue').addClass('active');");
            loadedWebView.setBackgroundColor(bfgUtils.getColorFromRes("bfgbluegdn"));
        }
        else
        {
            loadedWebView.loadUrl("javascript:$('#btn-continue').removeClass('active');");
            loadedWebView.loadUrl("javascript:$('#btn-resume').addClass('active');");
        }

        // A verified background view replaces the static foreground, which is hidden and stopped,
        // and the dynamic view is reported here because the check below then skips it.
        if (loadedWebView == mBackgroundWebView)
        {
            mWebView.setVisibility(View.GONE);
            mWebView.stopLoading();
            mWebView.removeAllViews();

            bfgReporting.sharedInstance().recordGDNDynamicShown();
        }

        loadedWebView.setVisibility(View.VISIBLE);

        // Reached with the foreground still visible only when the foreground itself verified; the
        // url decides which event to report, and a true result from removeDuplicateActivity
        // suppresses the report.
        if (mWebView.getVisibility() == View.VISIBLE)
        {
            String originalUrl = mWebView.getOriginalUrl();
            if(originalUrl!=null)
            {
                // The static url is compared ignoring case, while the dynamic url needs an exact
                // match.
                if (originalUrl.equalsIgnoreCase(mStaticGdnUrl))
                {
                    if(!bfgManager.removeDuplicateActivity(this)) {
                        bfgReporting.sharedInstance().recordGDNStaticShown();
                    }
                    bfgLog.d(TAG, "BFG SDK - Showing static GDN.");
                }
                else if (originalUrl.equals(mDynamicGdnUrl))
                {
                    if(!bfgManager.removeDuplicateActivity(this)) {
                        bfgReporting.sharedInstance().recordGDNDynamicShown();
                    }
                    bfgLog.d(TAG, "BFG SDK - Showing dynamic GDN.");
                }
            }
            else
            {
                bfgLog.d(TAG, "BFG SDK - Invalid GDN web view loaded");
            }
        }
    }

    @Override
    public  void onDestroy()
    {
        super.onDestroy();

        // The dialog is dismissed here too, in case neither the timer nor verification ran.
        if(mProgressDialog!=null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if(mWebView!=null)
        {
            mWebView.stopLoading();
            mWebView.removeAllViews();
            // Each view is stopped and emptied before destroy, then nulled so later checks see it
            // gone.
            mWebView.destroy();
            mWebView = null;
        }

        if(mBackgroundWebView!=null)
        {
            mBackgroundWebView.stopLoading();
            mBackgroundWebView.removeAllViews();
            mBackgroundWebView.destroy();
            mBackgroundWebView = null;
        }

        if(mCacheCheckWebView!=null)
        {
            mCacheCheckWebView.stopLoading();
            mCacheCheckWebView.removeAllViews();
            mCacheCheckWebView.destroy();
            mCacheCheckWebView = null;
        }

        if(mTimer!=null)
        {
            // purge then cancel drops any pending timeout task, so it cannot call finish after
            // destruction.
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }

        bfgManager bfgInst = bfgManager.sharedInstance();
        if(bfgInst!=null)
        {
            // A continue message is sent only when a top-most view controller exists.
            if(bfgInst.getTopMostViewController() != null) {
                ((bfgManagerInternal) bfgInst).sendContinueMessage();
            }
        }

        // Balances the pauseApp call in onInit.
        bfgManager.resumeApp();
        // GDN is no longer showing, so placements are no longer suppressed.
        bfgPlacements.sharedInstance().setSuppressPlacement(false);
    }

    /**
     * The timeout path is cancelled and reported before finishing, so no second timeout can fire.
     */
    public void onTimerFinishedNotification()
    {
        bfgLog.debug(TAG, "WebView page load or verification timed out.");
        cancelLoadingState();
        bfgReporting.sharedInstance().recordGDNNotShown();
        bfgAppUtils.finishActivity(this);
    }

    /**
     * Synchronized with the timer task, so once mTimer is null, a task that is already running
     * returns without finishing the activity.
     */
    synchronized void cancelLoadingState()
    {
        if(mTimer != null)
        {
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }

        if(mProgressDialog != null)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public void onPageLoadFinishedNotification(WebView finishedView)
    {
        bfgLog.debug(TAG, "Page load completed.  Injecting Javascript to verify page.");
        // The page counts as valid when it contains any element with class gdn-webview; the script
        // calls back through the interface registered in attemptToLoadWeb.
        finishedView.loadUrl("javascript:(document.getElementsByClassName('gdn-webview').length != 0) ? bfgWebGDNViewControllerInterface.ReportPageValid(): bfgWebGDNViewControllerInterface.ReportPageInvalid()");
    }

    @Override
    public void onReceivedError(WebView failedWebView)
    {
        // Load errors are treated the same as an invalid page.
        onPageLoadFailure(failedWebView);
    }

    @Override
    public void onWebViewRequestsClose()
    {
        bfgLog.debug(TAG, "Web view controller handling web-view-initiated shut down request.");
        bfgAppUtils.finishActivity(this);
    }

    void onPageLoadFailure(WebView failedWebView)
    {
        bfgLog.debug(TAG, "Web view controller handling page load failure.");

        // A failure of the background view is ignored, so the static page keeps its chance to
        // verify; a foreground failure ends the activity.
        if (mBackgroundWebView != failedWebView)
        {
            bfgAppUtils.finishActivity(this);
        }
    }

    void onInvalidPageLoaded(WebView reportedWebView)
    {
        bfgLog.debug(TAG, "Web view controller handling invalid page loaded.");
        // Same rule as onPageLoadFailure: only the foreground view's invalid result finishes the
        // activity.
        if (mBackgroundWebView != reportedWebView)
        {
            bfgAppUtils.finishActivity(this);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // After the default back handling, every activity is closed, not only this one.
        bfgManager.closeAllActivities();
    }

    /**
     * Called from the javascript page verification.  Shows the verified web view on success,
     * or handles the invalid page on failure.
     *
     * @param result True if the page was valid, False otherwise
     * @param reportedWebView The web view that reported the result
     */
    final void ReportPageVerification(final boolean result, final WebView reportedWebView)
    {
        // Android delivers JavaScript interface calls off the UI thread, so the view work is
        // posted to it.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                bfgLog.debug(TAG, "ReportPageVerification called. " + (result ? "(SUCCESS)" : "(FAILURE)"));

                // The timeout is cancelled on either result, so a later timeout cannot close a
                // page that verified successfully.
                cancelLoadingState();
                if (result)
                {
                    createViews(reportedWebView);
                    // sdkReady is called only after createViews has made this view visible.
                    reportedWebView.loadUrl("javascript:sdkReady();");
                }
                else
                {
                    onInvalidPageLoaded(reportedWebView);
                }
            }
        });
    }
}
