/*
 * Exercises the scene pack's cross-app login prompts, the reminder shown after opting out, the
 * refusal to remove an account's last login when it has no email, and picture reports, all on a
 * Robolectric activity. startScenePack starts the pack and the SDK before each test. mEvents
 * collects every CAL event key in order, and mResults collects every completion, as "done" or the
 * exception. Tests click buttons on the shown AlertDialog through answer(), then compare the
 * recorded sequences and the resulting CAL state. stopListening removes the event listener after
 * each test.
 */
package co.midalor.bigfishscenepack;

import static co.midalor.bigfishscenepack.SceneTestBase.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveAuthentication;
import co.midalor.sdk.core.RaveAuthenticationManager.RaveCALState;
import co.midalor.sdk.core.RaveUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BigFishScenePackTest
{
	private Activity mActivity;
	/**
	 * Event keys in the order the pack reports them; tests compare the whole list, so an extra or
	 * reordered event fails.
	 */
	private final List<String> mEvents = new ArrayList<>();
	/**
	 * One entry per completion: the string "done" for success, otherwise the exception itself, so
	 * a test can both count completions and inspect a failure.
	 */
	private final List<Object> mResults = new ArrayList<>();
	private final BigFishScenePack.BFCALEventListener mEventListener = new BigFishScenePack.BFCALEventListener()
	{
		@Override
		public void onEvent(String eventKey)
		{
			mEvents.add(eventKey);
		}
	};
	private final RaveCompletionListener mListener = new RaveCompletionListener()
	{
		@Override
		public void onComplete(RaveException exception)
		{
			mResults.add(exception == null ? "done" : exception);
		}
	};

	@Before
	public void startScenePack()
	{
		// setup() takes the activity through create, start and resume, so the pack has a live
		// activity to show its dialogs on.
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		BigFishScenePack.initializeScenePackWithConfig(mActivity, null, null);
		MidaLor.onStart(mActivity);
		idle();
		// The listener is registered only after idle(), so events from startup work queued on the
		// main looper are not counted.
		BigFishScenePack.registerCALEventListener(mEventListener);
	}

	@After
	public void stopListening()
	{
		BigFishScenePack.unregisterCALEventListener(mEventListener);
	}

	@Test
	public void crossAppLoginAsksTwiceThenOptsOut()
	{
		// GET_ACCOUNTS is never granted here, so each Okay leads to a denied request: after the
		// first denial the pack shows prompt 2, and after the second denial the user ends up opted
		// out.
		BigFishScenePack.checkCrossAppLogin(mListener);
		assertTrue(message(shownDialog()).contains("other games"));
		answer(DialogInterface.BUTTON_POSITIVE);
		answer(DialogInterface.BUTTON_POSITIVE);

		assertEquals(Arrays.asList("Prompt1_Okay", "Request1_Deny", "Prompt2_Okay", "Request2_Deny"), mEvents);
		// A single "done": the listener is completed once for the whole two-prompt flow, not once
		// per dialog.
		assertEquals(Arrays.<Object>asList("done"), mResults);
		assertSame(RaveCALState.STATE_OPTED_OUT, RaveAuthentication.getCALState());
	}

	@Test
	public void crossAppLoginEndsAfterAGrantedRequest()
	{
		// Granting the permission in advance makes the first request succeed, so the flow ends
		// after one prompt.
		shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		BigFishScenePack.checkCrossAppLogin(mListener);
		Dialog prompt1 = shownDialog();
		answer(DialogInterface.BUTTON_POSITIVE);

		// After a grant, a second check shows no dialog, since the latest dialog is still prompt1,
		// yet it still completes the listener, which gives two "done" entries.
		BigFishScenePack.checkCrossAppLogin(mListener);

		assertEquals(Arrays.asList("Prompt1_Okay", "Request1_Grant"), mEvents);
		assertEquals(Arrays.<Object>asList("done", "done"), mResults);
		assertSame(prompt1, ShadowDialog.getLatestDialog());
	}

	@Test
	public void crossAppLoginWithoutNetworkHandsTheErrorBack()
	{
		// A null active network makes the device look offline.
		ConnectivityManager connectivity = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		BigFishScenePack.checkCrossAppLogin(mListener);
		// After Okay the pack stops before any permission request, so no Request event is recorded
		// and the state stays STATE_NONE.
		answer(DialogInterface.BUTTON_POSITIVE);

		assertEquals(Arrays.asList("Prompt1_Okay"), mEvents);
		// The listener gets the exception instead of "done"; the cast is needed because mResults
		// holds Object.
		assertTrue(BigFishScenePackUtils.getInstance().isNoNetworkRaveException((RaveException) mResults.get(0)));
		assertSame(RaveCALState.STATE_NONE, RaveAuthentication.getCALState());
	}

	@Test
	public void notNowKeepsAskingAndDontShowAgainOptsOut()
	{
		BigFishScenePack.checkCrossAppLogin(mListener);
		// Not Now completes the flow without changing the state, so the next check shows prompt 1
		// again.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertSame(RaveCALState.STATE_NONE, RaveAuthentication.getCALState());

		BigFishScenePack.checkCrossAppLogin(mListener);
		answer(DialogInterface.BUTTON_POSITIVE);
		// The negative button on prompt 2 records Prompt2_DontShowAgain and opts out, with the
		// same result as a second Okay followed by a denial.
		answer(DialogInterface.BUTTON_NEGATIVE);

		assertEquals(Arrays.asList("Prompt1_NotNow", "Prompt1_Okay", "Request1_Deny", "Prompt2_DontShowAgain"), mEvents);
		assertEquals(Arrays.<Object>asList("done", "done"), mResults);
		assertSame(RaveCALState.STATE_OPTED_OUT, RaveAuthentication.getCALState());
	}

	@Test
	public void optedOutReminderShowsOncePerInterval()
	{
		// Once the user has opted out, the check shows prompt 3, the reminder, in place of prompt
		// 1.
		RaveAuthentication.setCALOptOut(true);
		BigFishScenePack.checkCrossAppLogin(mListener);
		Dialog reminder = shownDialog();
		// Cancelling records Prompt3_Cancel, and the idle lets the cancel handling run before the
		// next check.
		shownDialog().cancel();
		idle();

		// Right after the reminder has been shown, a check does not show it again; the latest
		// dialog is still the same one.
		BigFishScenePack.checkCrossAppLogin(mListener);
		assertSame(reminder, ShadowDialog.getLatestDialog());

		// The last-shown time is written straight into default shared preferences. 29 days ago is
		// still inside the interval and 31 days ago is past it, so the interval lies between those
		// two values.
		setLastReminder(System.currentTimeMillis() - 29 * DateUtils.DAY_IN_MILLIS);
		BigFishScenePack.checkCrossAppLogin(mListener);
		assertSame(reminder, ShadowDialog.getLatestDialog());

		setLastReminder(System.currentTimeMillis() - 31 * DateUtils.DAY_IN_MILLIS);
		BigFishScenePack.checkCrossAppLogin(mListener);
		assertNotSame(reminder, shownDialog());
		answer(DialogInterface.BUTTON_POSITIVE);

		assertEquals(Arrays.asList("Prompt3_Cancel", "Prompt3_Okay"), mEvents);
		// Four checks give four completions, whether or not a dialog was shown.
		assertEquals(Arrays.<Object>asList("done", "done", "done", "done"), mResults);
	}

	@Test
	public void removingTheLastLoginWithoutEmailIsRefusedAndExplained()
	{
		// A null email gives an account without one; after connecting, the user is authenticated
		// through that single login.
		SceneTestBase.connectBigFish("token-1", null, "Ann", mListener);
		RaveUser user = MidaLor.getCurrentUser();
		assertSame(RaveUser.RaveUserState.AUTHENTICATED, user.getAccountState());

		// Disconnecting the only login is refused: a dialog explains why, the same user and token
		// remain, and the listener completes with "done" instead of an error.
		MidaLor.authenticationManager.disconnectFrom("BigFish", mListener);

		assertTrue(message(shownDialog()).contains("no email address"));
		assertSame(user, MidaLor.getCurrentUser());
		assertEquals("token-1", MidaLor.authenticationManager.getCurrentTokenFrom("BigFish", RaveConnectPlugin.RaveTokenType.ACCESS));
		// Two entries: one from connectBigFish and one from the refused disconnect.
		assertEquals(Arrays.<Object>asList("done", "done"), mResults);
	}

	@Test
	public void removingTheLastLoginWithEmailLogsOut()
	{
		// With an email the disconnect goes through: the SDK falls back to a guest with a
		// different id, the token is gone, and no dialog appears.
		SceneTestBase.connectBigFish("token-1", "ann@example.com", "Ann", mListener);
		String raveId = MidaLor.getCurrentUser().getRaveId();

		MidaLor.authenticationManager.disconnectFrom("BigFish", mListener);

		assertTrue(MidaLor.isLoggedInAsGuest());
		assertTrue(!raveId.equals(MidaLor.getCurrentUser().getRaveId()));
		assertNull(MidaLor.authenticationManager.getCurrentTokenFrom("BigFish", RaveConnectPlugin.RaveTokenType.ACCESS));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void reportingAPictureOpensAMailToSupport()
	{
		// The pack starts a chooser that wraps an email intent; the test unwraps EXTRA_INTENT and
		// checks the recipient, the subject, and a body that names the reported user.
		BigFishScenePack.reportUserPicture(mActivity, "Bob");

		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("support@mail.example", email.getData().getSchemeSpecificPart());
		assertEquals("Inappropriate profile picture", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hello, I'd like to report the user Bob for having an inappropriate profile picture.", email.getStringExtra(Intent.EXTRA_TEXT));
	}

	private void setLastReminder(long timeMs)
	{
		// commit() writes synchronously, so the next check reads the new time.
		PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putLong(BigFishScenePack.BF_SHARED_PREF_PROMPT_3_LAST_SHOWN_DATE, timeMs).commit();
	}

	private static Dialog shownDialog()
	{
		// Returns the latest dialog only while it is still showing; a dismissed one fails the
		// assertion.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static String message(Dialog dialog)
	{
		// Works only on an AlertDialog, whose shadow keeps the message text.
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	private static void answer(int button)
	{
		((AlertDialog) shownDialog()).getButton(button).performClick();
		// Idling runs the work the click posted, such as showing the next prompt, before the test
		// goes on.
		idle();
	}
}
