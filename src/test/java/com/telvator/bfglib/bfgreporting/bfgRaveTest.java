/*
 * Checks the Rave account layer: startup, logins and logouts, display names, App Data Keys, modal
 * suppression and cross-app login errors. Before each test the SDK starts, the test waits until
 * Rave is ready and installs a delegate that records every callback as text in mCalls. Tests that
 * need a known user call startAsGuest first, which logs out and drains the main looper. The order
 * of the connect, logout and reconnect steps decides which ids and keys become current and last.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;

import co.midalor.bigfishscenepack.BigFishScenePack;
import co.midalor.bigfishscenepack.SceneTestBase;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.login.RaveLoginStatusListener;
import co.midalor.sdk.ui.RaveSceneViewManager;

import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.Posted;
import com.telvator.bfglib.SdkTestSupport;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgPlacementsInternal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class bfgRaveTest
{
	/**
	 * Shared singleton, so state such as the delegate and the login status callback carries across
	 * tests unless it is reset.
	 */
	private final bfgRave mRave = bfgRave.sharedInstance();
	private final List<String> mCalls = new ArrayList<>();
	private Activity mGame;
	private String mReadyId;

	/**
	 * Records each delegate call by name, with its argument where it has one.
	 */
	private final bfgRave.bfgRaveDelegate mDelegate = new bfgRave.bfgRaveDelegate()
	{
		public void bfgRaveUserDidLogin(bfgRave.LoginDetails details) { mCalls.add("login from " + details.previousRaveId); }
		public void bfgRaveUserDidLogout() { mCalls.add("logout"); }
		public void bfgRaveUserLoginError(Exception error) { mCalls.add("login error " + error.getMessage()); }
		public void bfgRaveProfileSucceeded() { mCalls.add("profile"); }
		public void bfgRaveProfileFailedWithError(Exception error) { mCalls.add("profile error"); }
		public void bfgRaveProfileCanceled() { mCalls.add("profile canceled"); }
		public void bfgRaveSignInSucceeded() { mCalls.add("sign in"); }
		public void bfgRaveSignInCOPPAResult(boolean passedCOPPAcheck) { mCalls.add("coppa"); }
		public void bfgRaveSignInFailedWithError(Exception error) { mCalls.add("sign in error"); }
		public void bfgRaveSignInCancelled() { mCalls.add("sign in canceled"); }
		public void bfgRaveChangeDisplayNameDidSucceed() { mCalls.add("name changed"); }
		public void bfgRaveChangeDisplayNameDidFailWithError(Exception error) { mCalls.add("name refused"); }
	};

	/**
	 * Starts the SDK as a game does and waits until Rave reports it is ready.
	 */
	@Before
	public void startSdk()
	{
		mGame = SdkTestSupport.start().get();
		// Keeps the Rave id that was reported at readiness, so the startup test can compare it
		// with the current user.
		mReadyId = SceneTestBase.awaitRaveReady();
		// The delegate is set only after Rave is ready, so calls made during startup are not
		// recorded.
		mRave.setDelegate(mDelegate);
	}

	/**
	 * Starts the test from a new guest, whatever user an earlier test left.
	 */
	private void startAsGuest()
	{
		MidaLor.logOut();
		// The main looper is drained so the logout's callbacks run before mCalls is cleared and do
		// not leak into the test.
		shadowOf(Looper.getMainLooper()).idle();
		mCalls.clear();
	}

	@Test
	public void startingTheSdkStartsRaveAndCompletesStartup()
	{
		SdkTestSupport.runUntil("startup", () -> ((bfgManagerInternal) bfgManager.sharedInstance()).startupIsComplete());
		assertEquals(MidaLor.getCurrentUser().getRaveId(), mReadyId);
		assertTrue(mRave.isBackgroundInitFinished() && BigFishScenePack.isScenePackInitialized());
		assertSame(RaveSceneViewManager.ViewManagerState.STARTED, MidaLor.getManager().getSceneViewManager().getState());
		assertSame(mGame, MidaLor.getManager().getCurrentActivity());
	}

	@Test
	public void loginsAndLogoutsReachTheDelegateAndMoveTheCachedIds()
	{
		startAsGuest();
		final Posted idChanges = new Posted(bfgRaveInternal.BFG_RAVE_ID_CHANGED);
		final List<RaveLoginStatusListener.RaveLoginStatus> statuses = new ArrayList<>();
		mRave.setupLoginStatusCallbackWithExternalCallback(new RaveLoginStatusListener()
		{
			@Override
			public void onLoginStatusChanged(RaveLoginStatus status, RaveException exception)
			{
				statuses.add(status);
			}
		});
		String accountId = mRave.currentRaveId();
		assertTrue(mRave.isCurrentGuest());
		assertEquals("none", mRave.getCurrentAuthenticatedPlugin());

		// Connecting from a guest keeps the guest's Rave id, so the guest becomes this account,
		// referred to as accountId.
		SceneTestBase.connectBigFish("hmid-1", "ann@example.com", null, null);
		assertTrue(mRave.isCurrentAuthenticated());
		assertEquals(accountId, mRave.currentRaveId());
		assertEquals("big_fish", mRave.getCurrentAuthenticatedPlugin());
		assertEquals("hmid-1", bfgRaveInternal.sharedInstance().hmid());

		mRave.logoutCurrentUser();
		// Logout must post exactly one id change before the new guest id is read.
		SdkTestSupport.runUntil("id change posted", () -> idChanges.names().size() == 1);
		String guestId = mRave.currentRaveId();
		assertNotEquals(accountId, guestId);
		assertEquals(accountId, mRave.lastRaveId());
		assertFalse(mRave.isLastGuest() || mRave.isCurrentAuthenticated());

		// Reconnecting the same hmid from the new guest moves back to accountId, and the guest id
		// becomes the last id.
		SceneTestBase.connectBigFish("hmid-1", "ann@example.com", null, null);
		SdkTestSupport.runUntil("id change posted", () -> idChanges.names().size() == 2);
		assertEquals(accountId, mRave.currentRaveId());
		assertEquals(guestId, mRave.lastRaveId());
		assertTrue(mRave.isLastGuest() && mRave.isCurrentAuthenticated());
		// The first login's previous id is checked only by prefix, while the logout and the second
		// login are matched exactly.
		assertTrue(mCalls.get(0).startsWith("login from "));
		assertEquals(Arrays.asList("logout", "login from " + guestId), mCalls.subList(1, mCalls.size()));
		assertEquals(Arrays.asList(RaveLoginStatusListener.RaveLoginStatus.LOGGED_IN, RaveLoginStatusListener.RaveLoginStatus.LOGGED_OUT,
				RaveLoginStatusListener.RaveLoginStatus.LOGGED_IN), statuses);
		// The observer and the external callback are removed because they are attached to shared
		// singletons.
		NSNotificationCenter.RemoveObserver(idChanges);
		mRave.setupLoginStatusCallbackWithExternalCallback(null);
	}

	@Test
	public void displayNamesOfFourToSixteenCharactersAreAccepted()
	{
		startAsGuest();
		// Length bounds are 4 to 16 characters: "Ann" has 3 and "Seventeen letters" has 17, and
		// four spaces are refused as well.
		bfgRave.changeRaveDisplayName("Ann");
		bfgRave.changeRaveDisplayName("Seventeen letters");
		bfgRave.changeRaveDisplayName("    ");
		assertEquals(Arrays.asList("name refused", "name refused", "name refused"), mCalls);
		assertTrue(mRave.isCurrentGuest());

		// Seven letters, two spaces and seven letters make 16 characters, which is accepted and
		// makes the user personalized.
		bfgRave.changeRaveDisplayName("Sixteen  letters");
		assertEquals("name changed", mCalls.get(3));
		assertEquals("Sixteen  letters", bfgRave.currentRaveDisplayName());
		assertTrue(mRave.isCurrentPersonalized());
	}

	@Test
	public void appDataKeysAnswerEachCallback()
	{
		startAsGuest();
		final List<Object> states = new ArrayList<>();
		final List<Object> answers = new ArrayList<>();
		bfgRaveAppDataKeys.Callback answer = new bfgRaveAppDataKeys.Callback()
		{
			@Override
			public void onComplete(String currentAppDataKey, String newAppDataKey, List<String> unresolvedKeys, Exception exception)
			{
				answers.add(exception != null ? "error" : currentAppDataKey);
			}
		};
		// A fetch is answered also before anyone listens for state changes
		bfgRave.setRaveAppDataKeyDelegate(null);
		// The delegate is cleared first, so this fetch shows that an answer comes without any
		// state listener.
		bfgRaveAppDataKeys.fetchCurrentAppDataKey(answer);
		bfgRaveAppDataKeys.listenForStateChange(new bfgRaveAppDataKeys.Callback()
		{
			@Override
			public void onComplete(String currentAppDataKey, String newAppDataKey, List<String> unresolvedKeys, Exception exception)
			{
				states.add(Arrays.asList(currentAppDataKey, newAppDataKey, unresolvedKeys));
			}
		});
		SdkTestSupport.runUntil("first App Data Key", () -> !states.isEmpty());
		// Each state entry is a list of the current key, the new key and the unresolved keys.
		String accountKey = (String) ((List<?>) states.get(0)).get(0);
		bfgRaveAppDataKeys.fetchCurrentAppDataKey(answer);
		// An unknown key is answered with an error, not with a key.
		bfgRaveAppDataKeys.selectRaveAppDataKey("unknown", answer);
		assertEquals(Arrays.asList(accountKey, accountKey, "error"), answers);

		SceneTestBase.connectBigFish("hmid-adk", null, null, null);
		mRave.logoutCurrentUser();
		// The test expects the reconnect's state entry to list both the account key and the
		// guest's key as unresolved.
		SceneTestBase.connectBigFish("hmid-adk", null, null, null);
		List<?> unresolved = (List<?>) ((List<?>) states.get(2)).get(2);
		assertEquals(accountKey, unresolved.get(0));
		String guestKey = (String) unresolved.get(1);
		assertEquals(Arrays.asList(guestKey, accountKey, null), states.get(1));

		// Selecting the account key answers with it and posts a state with the account key current
		// and the guest key second.
		bfgRaveAppDataKeys.selectRaveAppDataKey(accountKey, answer);
		assertEquals(Arrays.asList(accountKey, accountKey, "error", accountKey), answers);
		assertEquals(Arrays.asList(accountKey, guestKey, null), states.get(3));
	}

	@Test
	public void aShowingSignInScreenHoldsBackPlacementsAndOtherScreens()
	{
		// While the modal flag is set, placements report themselves suppressed.
		bfgRaveInternal.sharedInstance().setShowingRaveModal(true);
		assertTrue(bfgPlacementsInternal.placementsAreSuppressed());
		// With the modal showing, sign-in records no delegate call and the profile request fails
		// with an error.
		mRave.presentSignIn(mGame);
		mRave.presentProfile(mGame);
		assertEquals(Arrays.asList("profile error"), mCalls);

		bfgRaveInternal.sharedInstance().setShowingRaveModal(false);
		assertFalse(bfgPlacementsInternal.placementsAreSuppressed());
	}

	@Test
	public void crossAppLoginErrorsReachTheDelegate()
	{
		ConnectivityManager connectivity = (ConnectivityManager) mGame.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the cross-app login report that there is no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		mRave.performCrossAppLogin(mGame);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The confirmation dialog is clicked and the main looper drained, so the error reaches the
		// delegate before the assertion.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("login error No network connection for the cross-app login"), mCalls);
	}
}
