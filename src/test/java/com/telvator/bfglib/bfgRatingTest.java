/*
 * Drives the rating prompt, whose dialogs are shown on a FragmentActivity. A significant event
 * shows a dialog fragment tagged "tag" and pauses the manager until the dialog is dismissed. The
 * positive button opens the configured review URL and turns further prompts off. The negative
 * button leads to a survey and then to a thanks dialog. shown() idles the main looper before it
 * looks, because fragment transactions and button clicks only take effect as queued tasks run.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class bfgRatingTest
{
	private FragmentActivity mGame;
	private bfgRating mRating;

	@Before
	public void setUp()
	{
		SdkTestSupport.start();
		// Gives the positive button a target, which the first test reads back from the next
		// started activity.
		bfgSettings.set("review_url", "market://details?id=com.telvator.bfglib");
		mGame = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		mRating = bfgRating.sharedInstance();
	}

	// Rating turns the prompt off for this process; the next test stands for a new user.
	@After
	public void tearDown()
	{
		mRating.enableRatingsPrompt();
	}

	// The dialog on top, or null.
	private Dialog shown()
	{
		// Runs pending fragment transactions and dismissals first, so the lookup sees the current
		// state.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment fragment = (DialogFragment) mGame.getSupportFragmentManager().findFragmentByTag("tag");
		// A fragment that is still attached but whose dialog is gone or no longer showing counts
		// as no dialog.
		return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing() ? null : fragment.getDialog();
	}

	private void click(Dialog dialog, int id)
	{
		dialog.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void significantEventPromptsUntilTheUserRates()
	{
		// Ratings start enabled: the ratings_prompt setting is unset.
		mRating.userDidSignificantEvent(mGame);
		Dialog prompt = shown();
		assertTrue(bfgManager.isPaused());
		// The neutral button closes the prompt and releases the pause.
		click(prompt, R.id.neutral_button);
		assertNull(shown());
		assertFalse(bfgManager.isPaused());

		// With the prompt disabled, a significant event shows nothing; re-enabling it brings the
		// prompt back.
		mRating.disableRatingsPrompt();
		mRating.userDidSignificantEvent(mGame);
		assertNull(shown());
		mRating.enableRatingsPrompt();
		mRating.userDidSignificantEvent(mGame);
		click(shown(), R.id.positive_button);

		assertEquals("market://details?id=com.telvator.bfglib", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		// After rating, the main menu rate button is hidden and further events show no prompt;
		// tearDown re-enables the prompt.
		assertFalse(mRating.canShowMainMenuRateButton());
		mRating.userDidSignificantEvent(mGame);
		assertNull(shown());
	}

	@Test
	public void noLeadsToTheSurveyAndThenThanks()
	{
		mRating.userDidSignificantEvent(mGame);
		click(shown(), R.id.negative_button);

		Dialog survey = shown();
		// Answering no already hides the main menu rate button while the survey is still showing.
		assertFalse(mRating.canShowMainMenuRateButton());
		((CheckBox) survey.findViewById(R.id.checkbox_tech_issue)).setChecked(true);
		click(survey, R.id.btnSubmit);

		// The dialog that follows the survey submit is the thanks dialog; its positive button
		// closes it and the pause ends.
		click(shown(), R.id.positive_button);
		assertNull(shown());
		assertFalse(bfgManager.isPaused());
	}
}
