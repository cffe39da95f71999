package com.telvator.bfglib;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvator.bfglib.bfgutils.GradientRelativeLayout;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

@SuppressLint({ "SetJavaScriptEnabled" })
public class bfgWebBrowser extends bfgActivity implements View.OnClickListener, Runnable, Animation.AnimationListener
{
    public static final String START_URL_EXTRA_KEY = "startURL"; //key to use for extra data

    public static final String TAG = "bfgWebBrowser";

    private String mStartPage;
    private String mUrl;

    private RelativeLayout mRootLayout;
    private Button mBackBtn;
    private GradientRelativeLayout mLoadingBG;
    private ImageView mLoadingImage;
    private TextView mLoadingText;
    private WebView mWebView;
    private bfgWebViewClient mWebViewClient;
    private boolean mDismissLoading;

    private Handler mBrowserHandler;

    private AlphaAnimation mAnimImage;
    private AlphaAnimation mAnimText;
    private boolean mFinalTextAnim;
    private boolean mTextFadeOut;

    // Length of every fade in milliseconds. One flash cycle of the loading text is a fade out plus
    // a fade in, so 2000 ms.
    private static final int kAnimTime = 1000;

    // This is indexed by the value from getScreenResolutionType(), so that value has to stay
    // within 0..3.
    private static final int[] kBackButtonLeftPadding = {12,26,26,22}; //dpi specific left padding for locating the text inside the button
    // The ids let the WebView and the overlays be placed BELOW the back button inside the
    // RelativeLayout.
    private static final int BACK_BTN = 5000; //btn id
    private static final int WEB_VIEW = 5001; //webView id
    private static final int TEXT_DPI_SIZE = 26; //dpi specific text size

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final Bundle extras = getIntent().getExtras();
        // The extra, when present, replaces the field's value. Otherwise the field value stays as
        // the default.
        if (extras != null)
            mStartPage = extras.getString(START_URL_EXTRA_KEY, mStartPage);

        //check for a start page
        if (mStartPage != null)
            mUrl = mStartPage;

        // get the dpi
        final int resType = bfgUtils.sharedInstance().getScreenResolutionType();

        //setup our webview client
        mWebViewClient = new bfgWebViewClient();
        // The client sends every link back through handleWebClientUrl, so it must hold this
        // activity before any load starts.
        mWebViewClient.setHostActivity(this);

        mWebView = new WebView(this);
        mWebView.setId(WEB_VIEW);
        mWebView.setWebViewClient(mWebViewClient);

        //turn on the zoom controls and javascript
        final WebSettings webSettings = mWebView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        // Together with the wide viewport, this lays the page out at full width and then zooms out
        // to fit the screen.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        //create the main layout
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mRootLayout = new RelativeLayout(this);
        mRootLayout.setLayoutParams(params);

        //create the button's drawable
        final Drawable bmpPressed = getResources().getDrawable(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "web_button_back_down"));
        final Drawable bmpFocused = getResources().getDrawable(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "web_button_back"));
        final Drawable bmpDefault = getResources().getDrawable(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "web_button_back"));
        final StateListDrawable drawableStates = new StateListDrawable();
        // A StateListDrawable uses the first state that matches, in the order added. Pressed must
        // come before focused and enabled, and enabled acts as the normal look.
        drawableStates.addState(new int[] { android.R.attr.state_pressed }, bmpPressed);
        drawableStates.addState(new int[] { android.R.attr.state_focused }, bmpFocused);
        drawableStates.addState(new int[] { android.R.attr.state_enabled }, bmpDefault);

        //align the back button
        RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        //create the back button
        mBackBtn = new Button(this);
        mBackBtn.setId(BACK_BTN);
        mBackBtn.setText(bfgUtils.getStringFromRes("back"));
        mBackBtn.setTextColor(Color.WHITE);
        mBackBtn.setBackgroundDrawable(drawableStates);
        // This adds to the button's existing left padding instead of replacing it, shifting the
        // label right by a density-specific amount. Top, right and bottom keep the theme's
        // padding.
        mBackBtn.setPadding(mBackBtn.getPaddingLeft() + kBackButtonLeftPadding[resType], mBackBtn.getPaddingTop(), mBackBtn.getPaddingRight(), mBackBtn.getPaddingBottom());
        mBackBtn.setOnClickListener(this);
        mBackBtn.setLayoutParams(backButtonParams);
        mRootLayout.addView(mBackBtn);

        //align the webview
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // BELOW plus ALIGN_PARENT_BOTTOM stretch the WebView from under the button to the bottom
        // edge, despite the WRAP_CONTENT height.
        webViewParams.addRule(RelativeLayout.BELOW, BACK_BTN);
        webViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mWebView.setLayoutParams(webViewParams);
        mRootLayout.addView(mWebView);

        //add the webview layout and start loading the page
        setContentView(mRootLayout);
        // The overlays are added after the WebView, so the RelativeLayout draws them on top of it
        // while the page loads.
        mWebView.loadUrl(mUrl);

        //set the timer to let us know the page is progressing
        mBrowserHandler = new Handler();
        // The first progress check runs after 500 ms. run() reschedules itself until the page
        // finishes.
        mBrowserHandler.postDelayed(this, 500);

        //align the loading image
        RelativeLayout.LayoutParams loadingImageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        loadingImageParams.addRule(RelativeLayout.BELOW, BACK_BTN);

        //set the loading image's and layout
        mLoadingImage = new ImageView(this);
        mLoadingImage.setImageResource(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "bfg_logo")); //use the bfg logo
        mLoadingImage.setBackgroundColor(bfgUtils.getColorFromRes("bfgblue"));

        // FIT_XY stretches the logo over the whole area below the button, which hides the WebView
        // until the fade.
        mLoadingImage.setScaleType(ImageView.ScaleType.FIT_XY);
        mLoadingImage.setLayoutParams(loadingImageParams);
        mRootLayout.addView(mLoadingImage);

        //align the loading text
        RelativeLayout.LayoutParams loadingTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingTextParams.addRule(RelativeLayout.BELOW, BACK_BTN);
        loadingTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        //set the loading text and layout
        mLoadingText = new TextView(this);
        mLoadingText.setText(bfgUtils.getStringFromRes("loading"));
        // The size is in dp, so 26 scales with screen density.
        mLoadingText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_DPI_SIZE);
        mLoadingText.setTextColor(Color.WHITE);
        mLoadingText.setPadding(0, 0, 0, 0);
        mLoadingText.setLayoutParams(loadingTextParams);
        mRootLayout.addView(mLoadingText);

        //create the text flashing animation
        mAnimText = new AlphaAnimation(1.0f, 0.0f);
        mAnimText.setDuration(kAnimTime);
        mAnimText.setRepeatCount(0);
        mAnimText.setAnimationListener(this);
        // This is the first fade out. onAnimationEnd flips mTextFadeOut and chains the opposite
        // fade, so the text keeps flashing until the final fade is flagged.
        mLoadingText.startAnimation(mAnimText);
        mTextFadeOut = true;

        //not dismissing loading panels since the load is just starting
        mDismissLoading = false;

        bfgLog.d(TAG, "BFG SDK - bfgWebBrowser displayed: " + mUrl);

        // pause the app while the browser is shown
        bfgManager.pauseApp();

        setEnableRave(false);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Drops the pending progress check so run() does not fire on a destroyed activity.
        mBrowserHandler.removeCallbacks(this);
        // The page, its scripts and timers go with the activity.
        mWebView.destroy();

        bfgLog.d(TAG, "BFG SDK - bfgWebBrowser dismissed");

        //resume the app now that the browser is closed
        bfgManager.resumeApp();
    }

    //timer used to check if the page is loaded and hide the loading panes if needed
    @Override
    public void run()
    {
        // There are two phases. While loading, it polls every 500 ms. Once progress hits 100 it
        // waits 1000 ms more, then fades the overlays and stops rescheduling.
        if (mWebView != null)
        {
            if (mDismissLoading)
            {
                //fade out the loading image
                if (mLoadingImage != null || mLoadingBG != null)
                {
                    // Each fade is a fresh object so onAnimationEnd can tell it apart by
                    // reference.
                    mAnimImage = new AlphaAnimation(1.0f, 0.0f);
                    mAnimImage.setDuration(kAnimTime);
                    mAnimImage.setRepeatCount(0);
                    mAnimImage.setAnimationListener(this);
                    // Only one background is faded, and the image takes precedence over
                    // mLoadingBG.
                    if (mLoadingImage != null)
                        mLoadingImage.startAnimation(mAnimImage);
                    else
                        mLoadingBG.startAnimation(mAnimImage);
                }

                //fade out the loading text
                if (mLoadingText != null)
                {
                    //stop current text anim so that new one can load; without its listener the
                    //cancel starts no new flash cycle
                    if (mAnimText != null)
                    {
                        mAnimText.setAnimationListener(null);
                        mAnimText.cancel();
                    }
                    // This tells onAnimationEnd to hide the text when this fade ends instead of
                    // starting another flash cycle.
                    mFinalTextAnim = true;

                    mAnimText = new AlphaAnimation(1.0f, 0.0f);
                    mAnimText.setDuration(kAnimTime);
                    mAnimText.setRepeatCount(0);
                    mAnimText.setAnimationListener(this);
                    mLoadingText.startAnimation(mAnimText);
                }
            }
            else
            {
                //check to see if the webview is done loading the page
                if (mWebView.getProgress() == 100)
                {
                    //dismiss the loading panes
                    mDismissLoading = true;
                    // The extra second gives the finished page time to draw before the overlays
                    // fade.
                    mBrowserHandler.postDelayed(this, 1000);
                }
                else
                {
                    //test to see if its loaded every half second
                    mBrowserHandler.postDelayed(this, 500);
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        //remove web browser
        ((bfgManagerInternal)bfgManager.sharedInstance()).removeWebBrowser();
    }

    //selection events
    @Override
    public void onClick(View v)
    {
        // The back button deregisters and finishes the activity itself. The system back key relies
        // on default handling to finish, then deregisters.
        if (v == mBackBtn)
        {
            //remove web browser
            bfgAppUtils.finishActivity(this);
            ((bfgManagerInternal)bfgManager.sharedInstance()).removeWebBrowser();
            bfgManager.activityFinished(this);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        //check for image animation
        if (animation == mAnimImage)
        {
            //hide the image
            mAnimImage.reset();

            if (mLoadingImage != null)
            {
                // Without fillAfter the view returns to full alpha when the fade ends, so it has
                // to be hidden explicitly.
                mLoadingImage.setAnimation(null);
                mLoadingImage.setVisibility(View.INVISIBLE);
            }
            else
            {
                mLoadingBG.setAnimation(null);
                mLoadingBG.setVisibility(View.INVISIBLE);
            }

            mAnimImage = null;
        }
        //check for text animation
        else if (animation == mAnimText)
        {
            //check for final text animation
            if (mFinalTextAnim)
            {
                //hide the text
                mAnimText.reset();
                mLoadingText.setAnimation(null);
                mLoadingText.setVisibility(View.INVISIBLE);

                mAnimText = null;
            }
            else
            {
                //reset and clear the current animation;
                mAnimText.reset();
                mLoadingText.setAnimation(null);
                // Alternates the direction: 1→0, then 0→1, and so on.
                mTextFadeOut = !mTextFadeOut;

                //check if the text is starting to fade out or not
                final float alphaFrom = mTextFadeOut ? 1.0f : 0.0f;
                final float alphaTo = mTextFadeOut ? 0.0f : 1.0f;

                //get the final references to the current objects
                final Animation.AnimationListener browser = this;
                // The next cycle starts on a later handler turn, after this end callback has
                // returned.
                mBrowserHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        //start the next animation cycle
                        mAnimText = new AlphaAnimation(alphaFrom, alphaTo);
                        mAnimText.setDuration(kAnimTime);
                        mAnimText.setRepeatCount(0);
                        mAnimText.setAnimationListener(browser);
                        mLoadingText.startAnimation(mAnimText);
                    }
                });
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
        //not repeating animations
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
        //not doing anything on start of animation
    }

    public boolean handleWebClientUrl(String url)
    {
        // load every url inside this browser
        mWebView.loadUrl(url);

        // Returning true tells the WebView the URL was handled here. Every navigation, pop-ups
        // included, is then loaded in this same WebView.
        return true;
    }

    //bfg webclientview so we can capture certain pop up urls
    private class bfgWebViewClient extends WebViewClient
    {
        private bfgWebBrowser mHostActivity;

        public void setHostActivity(bfgWebBrowser activity)
        {
            mHostActivity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // let the host activity load the URL
            return mHostActivity.handleWebClientUrl(url);
        }
    }
}
