/*
 * Tests showMoreGames in two cases: with the game finder app installed it opens that app through
 * its scheme, and otherwise it shows a dialog whose positive button opens the finder's store page.
 * The second test also checks that sendMoreGamesClosedMessage posts the closed notification.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.telvator.bfglib.example.ExampleGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class bfgManagerMoreGamesTest
{
	/**
	 * Registers an activity that handles VIEW for the given scheme, in a package named after the
	 * scheme with dots removed, so "market" gives com.example.market.
	 */
	private static void install(ExampleGameActivity game, String scheme)
	{
		ComponentName app = new ComponentName("com.example." + scheme.replace(".", ""), "com.example.App");
		shadowOf(game.getPackageManager()).addActivityIfNotPresent(app);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		shadowOf(game.getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	@Test
	public void moreGamesOpensTheGameFinderWhenInstalled()
	{
		ExampleGameActivity game = SdkTestSupport.start().get();
		// With the finder's scheme resolvable, showMoreGames opens it directly and shows no
		// dialog.
		install(game, "com.telvator.gamesappandroidgooglefree");
		bfgManager.sharedInstance().showMoreGames();

		assertEquals("com.telvator.gamesappandroidgooglefree://", shadowOf(game).getNextStartedActivity().getDataString());
	}

	@Test
	public void withoutTheGameFinderADialogOffersItsStorePage()
	{
		ExampleGameActivity game = SdkTestSupport.start().get();
		// Only a store app is installed, so the finder is missing but its store link can still
		// open.
		install(game, "market");
		bfgManager.sharedInstance().showMoreGames();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(game.getString(R.string.download_bfg_app_strategy_guide_message),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// Idling after the click lets the store activity start before it is checked.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.telvator.gamesappAndroidGoogleFree", shadowOf(game).getNextStartedActivity().getDataString());

		// The observer is registered before sending so it cannot miss the post, and it is removed
		// afterwards so it does not outlive the test.
		Posted posted = new Posted(bfgManager.BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED);
		bfgManager.sharedInstance().sendMoreGamesClosedMessage();
		posted.await(bfgManager.BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED);
		NSNotificationCenter.RemoveObserver(posted);
	}
}
