/*
 * Tests the profile scene in three cases: a guest who opens it is first sent to sign in and then
 * edits the newsletter switch and the display name; a signed-in user signs out from it; and
 * removing an account's only login is refused while the profile is shown. The delegate calls
 * recorded in mCalls give the order of events, and received() shows what the server was sent.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.EditText;

import co.midalor.bigfishscenepack.SceneTestBase;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;

import com.telvator.bfglib.R;
import com.telvator.bfglib.SdkTestSupport;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RaveAccountInfoSceneTest extends SceneTestBase
{
	@Test
	public void aGuestSignsInFirstThenChangesTheProfile() throws Exception
	{
		createAccount("eve@example.com", "pw");
		// A guest opening the profile gets the sign-in scene first; after sign-in the profile
		// shows, with the display name taken from the part of the email before @.
		mRave.presentProfile(mGame, "menu");
		signIn("eve@example.com", "pw");
		assertEquals("eve", ((EditText) view(R.id.bfsp_display_name)).getText().toString());
		assertTrue(bfgRaveInternal.sharedInstance().showingRaveModal());

		((CompoundButton) view(R.id.bfsp_newsletter)).setChecked(true);
		// Checking the switch sends a request. The test waits until the setting flips, then reads
		// the first request's JSON, which carries the user's hmid and subscribe true.
		SdkTestSupport.runUntil("subscribed", () -> bfgSettings.getBoolean("newsletter_subscribed", false));
		JSONObject request = new JSONObject(received("/api/rave/newsletter/status").get(0));
		assertEquals(bfgRaveInternal.sharedInstance().hmid(), request.getString("hmid"));
		assertTrue(request.getBoolean("subscribe"));

		type(R.id.bfsp_display_name, "Evelyn");
		tap(R.id.bfsp_save);
		// Saving ends the profile: "profile" is reported before "name changed", and the modal flag
		// clears.
		assertEquals(Arrays.asList("login", "sign in", "profile", "name changed"), mCalls);
		assertEquals("Evelyn", mRave.currentRaveDisplayName());
		assertFalse(bfgRaveInternal.sharedInstance().showingRaveModal());
	}

	@Test
	public void signingOutFromTheProfileEndsIt()
	{
		createAccount("eve@example.com", "pw");
		mRave.presentSignIn(mGame);
		signIn("eve@example.com", "pw");
		mRave.presentProfile(mGame);
		// The first sign-out tap opens a confirmation, and closing it keeps the user signed in;
		// the two later taps open the confirmation and accept it, reported as "logout" before
		// "profile".
		tap(R.id.bfsp_sign_out);
		tap(R.id.bfsp_close);
		assertTrue(mRave.isCurrentAuthenticated());
		tap(R.id.bfsp_sign_out);
		tap(R.id.bfsp_sign_out);

		assertEquals(Arrays.asList("login", "sign in", "logout", "profile"), mCalls);
		assertTrue(mRave.isCurrentGuest());
		assertNull(view(R.id.bfsp_title));
	}

	@Test
	public void removingTheOnlyLoginOfAnAccountWithoutEmailIsRefusedInTheProfile()
	{
		// A null email and name leave the account with this one login and no email.
		connectBigFish("hmid-no-email", null, null, null);
		mRave.presentProfile(mGame);
		// The profile must be the top scene, so the refusal message shows over it.
		assertTrue(MidaLor.getManager().getSceneViewManager().getTopNonDialogView().getSceneContext() instanceof RaveAccountInfoScene);
		final List<Object> results = new ArrayList<>();
		MidaLor.authenticationManager.disconnectFrom("BigFish", new RaveCompletionListener()
		{
			@Override
			public void onComplete(RaveException exception)
			{
				results.add(String.valueOf(exception));
			}
		});

		assertTrue(awaitMessage().startsWith("This is your only way to sign in"));
		// The listener receives null, which String.valueOf turns into "null", so the refusal is
		// not an error, and the hmid stays the same.
		assertEquals(Arrays.<Object>asList("null"), results);
		assertEquals("hmid-no-email", bfgRaveInternal.sharedInstance().hmid());
	}
}
