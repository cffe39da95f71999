/*
 * Shows a full-screen sequence of branding drawables named in the launching intent's list, pausing
 * the app while it runs and resuming it on destroy. onCreate shows the entry at the saved or first
 * index and schedules mUpdateBitmapRunnable, and each run calls updateBitmap, which adds the next
 * image and slides it in from the right while the current one slides out to the left. The end of
 * the incoming slide reaches onAnimationEnd, which rotates the view references and schedules the
 * next run. Showing and sliding alternate until the index passes the end of the list. A
 * transparent button kept above every image lets a tap end the sequence early through complete.
 */
package com.telvator.bfglib;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.List;

public class bfgBrandingViewController extends bfgActivity implements View.OnClickListener, Animation.AnimationListener
{
    private static final String TAG = bfgBrandingViewController.class.getSimpleName();
    public static final String BFGBRANDING_NOTIFICATION_COMPLETED = "BFGBRANDING_NOTIFICATION_COMPLETED";

    private Button mKillbutton;
    private ImageView mCurrentImageView;
    private ImageView mNextImageView;
    private ImageView mPreviousImageView;

    private static final String SAVED_STATE_CURRENT_IMAGE = "SavedStateCurrentImage";
    /**
     * Index into mBrandinglist of the image on screen; it is saved across recreation and clamped
     * in onCreate to 0..size-1.
     */
    private int mCurrentImage;

    private boolean mIsRunning = false;

    private Handler mHandler;

    public static final String BRANDING_LIST_EXTRA_KEY = "brandingList";
    private List<String> mBrandinglist;

    /**
     * Length of each slide in milliseconds; with TIME_PER_IMAGE each step takes 1500 ms, so a
     * three-entry list started at index 0 slides at 500 and 2000 ms and completes at about 3500
     * ms.
     */
    private static final int ANIM_TIME = 1000;

    private static final int TIME_PER_IMAGE = 500;

    private TranslateAnimation mAnimIn;
    private TranslateAnimation mAnimOut;
    private ViewGroup.LayoutParams mDefaultParams;

    public static final String BFGBRANDING_BRANDING_RULES = "branding";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Paired with resumeApp in onDestroy.
        bfgManager.pauseApp();

        mCurrentImage = 0;

        if (savedInstanceState != null)
        {
            mCurrentImage = savedInstanceState.getInt(SAVED_STATE_CURRENT_IMAGE);

            if (mCurrentImage < 0)
            {
                mCurrentImage = 0;
            }
        }

        mHandler = new Handler();

        final Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            mBrandinglist = (List<String>) extras.getSerializable(BRANDING_LIST_EXTRA_KEY);
        }

        if (mBrandinglist == null)
        {
            bfgLog.debug(TAG, "Failed to retrieve resources or branding list");
            bfgAppUtils.finishActivity(this);
        }
        else
        {
            // Clamps a restored index that no longer fits the list; an empty list makes it -1,
            // which is the case the outer catch below is written for.
            if (mCurrentImage > mBrandinglist.size() - 1)
            {
                mCurrentImage = mBrandinglist.size() - 1;
            }

            mDefaultParams =
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            try
            {
                // Check if the current branding image is null to prevent crashing
                if (mBrandinglist.get(mCurrentImage) == null)
                {
                    bfgLog.debug(TAG, "Branding list contained null entry at index " + mCurrentImage);
                    bfgAppUtils.finishActivity(this);
                    return;
                }

                try
                {
                    mCurrentImageView = new ImageView(this);

                    setBrandingLogo(mCurrentImageView, mCurrentImage);

                    mCurrentImageView.invalidate();

                    // Image views are added as full-size content layers, and later additions are
                    // drawn over earlier ones.
                    this.addContentView(mCurrentImageView, mDefaultParams);
                } catch (Exception ex)
                {
                    bfgLog.e(TAG, "Exception showing branding image", ex);
                }
            } catch (ArrayIndexOutOfBoundsException e)
            {
                bfgLog.debug(TAG, "Branding list contains no entries");
                bfgAppUtils.finishActivity(this);

                return;
            }

            // Create invisible button for skipping the branding screen
            mKillbutton = new Button(this);
            // Resource 0 clears the background, so the button is invisible but still catches taps
            // across the whole screen.
            mKillbutton.setBackgroundResource(0);
            mKillbutton.setOnClickListener(this);
            this.addContentView(mKillbutton, mDefaultParams);

            // Create our timer to rotate through the branding images
            mHandler.postDelayed(mUpdateBitmapRunnable, TIME_PER_IMAGE);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Lets a recreated activity resume from the image that was showing instead of restarting
        // at index 0.
        outState.putInt(SAVED_STATE_CURRENT_IMAGE, mCurrentImage);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (mHandler != null)
        {
            // Stops a pending step so no view work runs on the destroyed activity; nulling the
            // handler also stops onAnimationEnd from rescheduling.
            mHandler.removeCallbacks(mUpdateBitmapRunnable);
            mHandler = null;
        }

        final NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            // Tells listeners the branding sequence ended, whether it ran out, was skipped or
            // stopped early in onCreate.
            final NSNotification msg = NSNotification.notificationWithName(BFGBRANDING_NOTIFICATION_COMPLETED, null);
            nc.postNotification(msg, 0);
        }

        bfgManager.resumeApp();
        bfgPlacements.sharedInstance().setSuppressPlacement(false);
    }

    @Override
    public void onAnimationEnd(@Nullable Animation animation)
    {
        // Only mAnimIn has this listener, so this runs once per transition, after the incoming
        // image has settled.
        mAnimIn.reset();
        mAnimOut.reset();
        mNextImageView.setAnimation(null);
        mCurrentImageView.setAnimation(null);

        // The outgoing view stays attached until the next updateBitmap removes it and drops its
        // bitmap.
        mPreviousImageView = mCurrentImageView;

        mCurrentImageView = mNextImageView;
        mNextImageView = null;

        if (mHandler != null)
        {
            mHandler.postDelayed(mUpdateBitmapRunnable, TIME_PER_IMAGE);
        }
    }

    @Override
    public void onAnimationRepeat(@Nullable Animation animation)
    {
        // Unused
    }

    @Override
    public void onAnimationStart(@Nullable Animation animation) {
        // Unused
    }

    // Rotate logos through the display
    private Runnable mUpdateBitmapRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            mIsRunning = true;

            updateBitmap();
        }
    };

    // Assigns the next logo to display and starts sliding animations
    public void updateBitmap()
    {
        // Advances before checking, so the run after the last image has been shown finds the index
        // equal to the size and finishes.
        mCurrentImage++;

        // Past last item in list?
        if (mCurrentImage >= mBrandinglist.size())
        {
            complete();
        }
        else
        {
            // Frees the view that slid out in the previous step.
            if (mPreviousImageView != null)
            {
                ((ViewGroup) mPreviousImageView.getParent()).removeView(mPreviousImageView);

                mPreviousImageView.setImageBitmap(null);
                mPreviousImageView = null;
            }

            mNextImageView = new ImageView(this);
            setBrandingLogo(mNextImageView, mCurrentImage);
            this.addContentView(mNextImageView, mDefaultParams);

            ((ViewGroup) mKillbutton.getParent()).removeView(mKillbutton);
            // Removing and re-adding the button puts it above the new image so taps still reach
            // it.
            this.addContentView(mKillbutton, mDefaultParams);

            // The slide distance is the full display width, so the new image starts just off the
            // right edge and the old one ends just off the left edge.
            int displayWidth = this.getWindowManager().getDefaultDisplay().getWidth();

            mAnimIn = new TranslateAnimation(displayWidth, 0, 0, 0);
            mAnimIn.setDuration(ANIM_TIME);
            // Only the incoming animation reports its end; both slides share ANIM_TIME, so that
            // end marks the whole transition.
            mAnimIn.setAnimationListener(this);
            mAnimIn.setRepeatCount(0);
            mAnimOut = new TranslateAnimation(0, -displayWidth, 0, 0);
            mAnimOut.setDuration(ANIM_TIME);
            mAnimOut.setRepeatCount(0);

            mNextImageView.startAnimation(mAnimIn);
            mCurrentImageView.startAnimation(mAnimOut);
        }
    }

    public void setBrandingLogo(@NonNull ImageView iv, int currentImage)
    {
        if (bfgAssert.isNotNull(iv, "iv param cannot be null in setBrandingLogo"))
        {
            // Entries are drawable resource names; apart from bfg_logo, matched ignoring case,
            // images keep their aspect ratio on a black background.
            final String imageName = mBrandinglist.get(currentImage);

            // If this is the built-in logo, stretch it to fill the view.
            if (imageName.equalsIgnoreCase("bfg_logo")) {
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                iv.setBackgroundColor(bfgUtils.getColorFromRes("black"));
            }

            // The drawable is looked up by name in the base context's resources, so each entry has
            // to name a drawable resource.
            iv.setImageResource(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", imageName));
        }
    }

    // complete or finish the activity
    public void complete()
    {
        // Finishing comes first; cancelling the animations only stops slides still in progress.
        bfgAppUtils.finishActivity(this);

        if (mAnimIn != null)
        {
            mAnimIn.cancel();
        }

        if (mAnimOut != null)
        {
            mAnimOut.cancel();
        }

        mIsRunning = false;
    }

    // Activate when user taps button
    @Override
    public void onClick(View v)
    {
        // The handler is cleared before complete so neither a pending step nor onAnimationEnd,
        // which checks mHandler, can start another slide after the tap.
        if (mHandler != null)
        {
            mHandler.removeCallbacks(mUpdateBitmapRunnable);
            mHandler = null;
        }

        complete();
    }
}
