/*
 * Greets the current authenticated or personalized user with a small dialog that shows a welcome
 * phrase, their display name and their avatar, pinned to the bottom of the screen, and removes it
 * after a fixed delay. showToast moves to the parent activity's UI thread and checks the login
 * state and display name again. It then passes the view built by createWelcomeView to
 * showWelcomeDialog. No state is kept between calls, so every call inflates a new view and builds
 * a new dialog.
 */
package com.telvator.bfglib.bfgAuthFlow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BigFishProfilePictureLoader;
import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.core.RaveUser;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Shows the welcome toast as a translucent dialog.
 */
public class WelcomeToastDialog
{
	public static final String TAG = "WelcomeToastDialog";
	private static final String BFWELCOME = "BFWelcome";
	/**
	 * How long the dialog stays up, counted from the show attempt until the delayed dismiss runs.
	 */
	private static final int WELCOME_TOAST_DISPLAY_TIME_IN_MS = 2200;
	/**
	 * Passed to the profile picture loader as the avatar size.
	 */
	private static final int AVATAR_IMAGE_SIZE_DP = 42;
	/**
	 * Typeface asset used by both text labels, loaded from the parent activity's assets.
	 */
	private static final String WELCOME_FONT_FILE_PATH = "resources/default/Fonts/MontserratAlternates-Medium.ttf";

    public static void showToast()
    {
        final Activity parentViewController = bfgManager.sharedInstance().getSafeParentViewController();
        parentViewController.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The check is repeated here because this runnable may run later than any check
                // made by the caller.
                if (!bfgRave.sharedInstance().isCurrentAuthenticated() && !bfgRave.sharedInstance().isCurrentPersonalized())
                {
                    bfgLog.e(TAG, "Cannot show welcome toast, user is not logged in or personalized.");
                    return;
                }

                RaveUser currentUser = bfgRave.sharedInstance().getCurrentUser();
                // A missing user or an empty display name stops here, before any view is inflated.
                if (currentUser == null || TextUtils.isEmpty(currentUser.getDisplayName()))
                {
                    bfgLog.e(TAG, "Cannot show welcome toast, user's display name is null.");
                    return;
                }

                View welcomeView = createWelcomeView();
                showWelcomeDialog(welcomeView);
            }
        });
    }

	private static View createWelcomeView()
	{
		final Context context = bfgManager.sharedInstance().getSafeParentViewController();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because the dialog takes ownership of the view through setView.
		final View welcomeView = inflater.inflate(R.layout.authflow_toast, null);
		Typeface typeface = Typeface.createFromAsset(context.getAssets(), WELCOME_FONT_FILE_PATH);

		TextView welcomeText = (TextView) welcomeView.findViewById(R.id.af_welcome_welcome_label);
		if (welcomeText != null)
		{
			welcomeText.setTypeface(typeface);
			final String welcomePhrase = RaveAssetsContext.getInstance().getString(bfgManager.getParentViewController(), BFWELCOME).toString();
			// If the asset lookup gives an empty phrase, the label keeps the text set in the
			// layout.
			if (!TextUtils.isEmpty(welcomePhrase))
			{
				welcomeText.setText(welcomePhrase);
			}
		}

		TextView userNameText = (TextView) welcomeView.findViewById(R.id.af_welcome_user_name);
		if (userNameText != null)
		{
			userNameText.setTypeface(typeface);
            String userName = bfgRave.sharedInstance().getCurrentUser().getDisplayName();
            if (userName == null)
			{
				userName = "";
			}
			userNameText.setText(userName);
		}

		ImageView avatarView = (ImageView) welcomeView.findViewById(R.id.af_welcome_avatar);
		if (avatarView != null)
		{
			// Draws the avatar above its sibling views where they overlap in the layout.
			avatarView.bringToFront();
            RaveUser currentUser = bfgRave.sharedInstance().getCurrentUser();
            if (currentUser != null)
            {
                String imageUrl = currentUser.getPictureURL();
                if (!TextUtils.isEmpty(imageUrl))
                {
                    try
                    {
                        // A RaveException from the loader is only printed, so the toast still
                        // shows and the avatar keeps whatever the layout gives it.
                        BigFishProfilePictureLoader profilePictureLoader = new BigFishProfilePictureLoader(context, avatarView);
                        profilePictureLoader.setImageSize(AVATAR_IMAGE_SIZE_DP);
                        profilePictureLoader.loadProfilePicture(imageUrl);
                    }
                    catch (RaveException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
		}

		return welcomeView;
	}

	private static void showWelcomeDialog(View welcomeView)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(bfgManager.getParentViewController(), R.style.TranslucentDialog);
		final AlertDialog welcomeToast = builder.create();
		// Zero spacing on every side lets the custom view fill the dialog with no padding.
		welcomeToast.setView(welcomeView, 0, 0, 0, 0);

		Window welcomeToastWindow = welcomeToast.getWindow();
		if (welcomeToastWindow != null)
		{
			// requestFeature only works before the dialog content is created, so it has to come
			// before show().
			welcomeToastWindow.requestFeature(Window.FEATURE_NO_TITLE);
			// Touches and key events still reach the activity behind, so the toast never blocks
			// input.
			welcomeToastWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			WindowManager.LayoutParams wlp = welcomeToastWindow.getAttributes();
			wlp.gravity = Gravity.BOTTOM;
			welcomeToastWindow.setAttributes(wlp);

			// turn off the dimmed background
			welcomeToastWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			welcomeToastWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

			try
			{
				// If show fails, the error is only logged and the dismiss below is still
				// scheduled.
				welcomeToast.show();
				bfgLog.debug(TAG, "Showing Welcome toast");
			}
			catch (Exception e)
			{
			    bfgLog.e(TAG, "Failed to show welcome toast: " + e);
			}

			// If the dialog's window is no longer attached when this runs, dismiss can throw
			// IllegalArgumentException, which is swallowed here.
			bfgManager.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						welcomeToast.dismiss();
						bfgLog.debug(TAG, "Dismissing Welcome toast");
					}
					catch (IllegalArgumentException e)
					{
						// ignore the exception
					}
				}
			}, WELCOME_TOAST_DISPLAY_TIME_IN_MS);
		}
		else
		{
			// With no window, nothing is shown and no dismiss is scheduled.
			bfgLog.e(TAG, "Could not display welcome toast due to null window.");
		}
	}
}
