package com.telvator.bfglib.bfgAuthFlow;

import android.app.Activity;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Displays a Welcome Back toast after a pre-defined length of time has expired for
 * a root level Activity.
 * Shows if the user:
 * * Is Authenticated or Personalized
 * * Only after the root level Activity has been visible for a set time.
 * * Only if the app is on the GDN view
 */
public class WelcomeToast
{
	private static final String TAG = WelcomeToast.class.getSimpleName();
	private static final long IDLE_TIMER_DELAY_MS = 2000;

	/**
	 * The timer is touched from its own thread and from the UI thread, so every start and stop
	 * holds sTimerLock.
	 */
	private static Timer sTimer = null;
	private static Object sTimerLock = new Object();
	/**
	 * The static field keeps the observer instance alive and lets it be removed later. It is
	 * replaced on every call that passes the checks.
	 */
	private static WelcomeToast sSelfReference = null;

	public static void showIfLoggedIn(Activity parentActivity)
	{
		// Only log a message if the toast is disabled, the user is not logged in or this is not the root activity
		if (!bfgSettings.getBoolean("bfg_toast_enabled", true) ||
				(!bfgRave.sharedInstance().isCurrentAuthenticated() && !bfgRave.sharedInstance().isCurrentPersonalized()) ||
				parentActivity != bfgManager.sharedInstance().getSafeParentViewController())
		{
			bfgLog.debug(TAG, "Not showing welcome toast");
			return;
		}
		if (sSelfReference != null)
		{
			NSNotificationCenter.RemoveObserver(sSelfReference);
		}
        sSelfReference = new WelcomeToast();

		startIdleTimer();

		NSNotificationCenter.AddObserver(sSelfReference, "notification_activity_resumed", "bfg_activity_resume", null);
        NSNotificationCenter.AddObserver(sSelfReference, "notification_activity_paused", "bfg_activity_pause", null);
	}

	private static boolean isRootController(Activity activity)
	{
		return activity == bfgManager.sharedInstance().getSafeParentViewController();
	}

	/**
	 * Restarts the countdown by cancelling any pending timer. The toast appears only after the
	 * root activity stays resumed for 2000 ms without interruption.
	 */
	private static void startIdleTimer()
	{
		synchronized (sTimerLock)
		{
			if (sTimer != null)
			{
				sTimer.cancel();
			}

			sTimer = new Timer();
			sTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					bfgUtils.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Stopping first makes each countdown single-shot. Only a later resume
							// of the root activity starts a new one.
							stopIdleTimer();

							if (isRootController(bfgManager.sharedInstance().getTopMostViewController()))
							{
								WelcomeToastDialog.showToast();
                                // Clear self reference
                                NSNotificationCenter.RemoveObserver(sSelfReference);
                                sSelfReference = null;
							}
							else
							{
								bfgLog.debug(TAG, String.format(Locale.US, "Not showing welcome toast because current view (%s) is not the root or GDN view (%s)",
										bfgManager.sharedInstance().getTopMostViewController().getLocalClassName(),
										bfgManager.sharedInstance().getSafeParentViewController().getLocalClassName()));
							}
						}
					});
				}
			}, IDLE_TIMER_DELAY_MS);
		}
	}

	private static void stopIdleTimer()
	{
		synchronized (sTimerLock)
		{
			if (sTimer != null)
			{
				sTimer.cancel();
				sTimer = null;
			}
		}
	}

	public void notification_activity_resumed(NSNotification notification)
	{
		Object notificationObject = notification.getObject();
		Activity activity = notificationObject == null ? null : (Activity) notificationObject;
		if (isRootController(activity))
		{
			startIdleTimer();
		}
		else
		{
			stopIdleTimer();
		}
	}

    public void notification_activity_paused(NSNotification notification)
    {
        stopIdleTimer();
    }
}
