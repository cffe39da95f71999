/*
 * Tests the sign-in home scene and the email login and register scenes reached from it, driving
 * each through view ids. SceneTestBase supplies a new server client and a guest user, records
 * delegate calls in mCalls, and offers received() for the bodies the server got on a path. Tests
 * therefore check both what the SDK sent and what it told the game, including local input checks
 * that send nothing.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.NumberPicker;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.SceneTestBase;
import co.midalor.sdk.MidaLor;

import com.telvator.bfglib.R;
import com.telvator.bfglib.SdkTestSupport;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RaveAuthHomeSceneTest extends SceneTestBase
{
	@Test
	public void signInWithEmailLogsInWithTheBigFishPlugin()
	{
		createAccount("ann.lee@example.com", "секрет");
		mRave.presentSignIn(mGame, "store");
		// The button for signing in with Facebook is hidden in this setup.
		assertEquals(View.GONE, view(R.id.bfsp_facebook).getVisibility());
		assertTrue(bfgRaveInternal.sharedInstance().showingRaveModal());

		signIn("ann.lee@example.com", "секрет");

		// The login body is form-encoded, so the non-ASCII password goes out as percent-encoded
		// UTF-8 bytes.
		assertEquals(Arrays.asList("email_login=ann.lee%40example.com&action=login&pass=%D1%81%D0%B5%D0%BA%D1%80%D0%B5%D1%82"),
				received("/sallig/signin"));
		assertEquals(Arrays.asList("login", "sign in"), mCalls);
		assertTrue(mRave.isCurrentAuthenticated());
		assertEquals("big_fish", mRave.getCurrentAuthenticatedPlugin());
		assertEquals("ann.lee@example.com", BFIDConnectPlugin.getLastUsedEmailAddress());
		// The display name defaults to the part of the email before @.
		assertEquals("ann.lee", mRave.currentRaveDisplayName());
		assertFalse(bfgRaveInternal.sharedInstance().showingRaveModal());
		assertNull(MidaLor.getManager().getSceneViewManager().getTopNonDialogView());
		assertNull(view(R.id.bfsp_title));
		// Telemetry arrives later, so the test waits until the bodies show the origin "store", the
		// email login step and the final "sign in", in that order; (?s) lets the dot match line
		// breaks.
		SdkTestSupport.runUntil("the flow event", () -> received("/telemetry/bfgCustom/v1/").toString()
				.matches("(?s).*\"store\".*log in with email.*signInBFG Main.*\"sign in\".*"));
	}

	@Test
	public void registerRefusesAnUnderAgeYearThenSignsIn() throws Exception
	{
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		mRave.presentSignIn(mGame);
		tap(R.id.bfsp_register);
		type(R.id.bfsp_email, "kim@example.com");
		type(R.id.bfsp_password, "pw");
		((NumberPicker) view(R.id.bfsp_birth_year)).setValue(thisYear - 12);
		tap(R.id.bfsp_sign_up);
		assertEquals("You are too young to register.", awaitMessage());
		assertTrue(received("/api/rave/signup").isEmpty());

		((NumberPicker) view(R.id.bfsp_birth_year)).setValue(thisYear - 13);
		tap(R.id.bfsp_sign_up);
		await("sign in");

		JSONObject request = new JSONObject(received("/api/rave/signup").get(0));
		assertEquals("kim@example.com", request.getString("email"));
		// The opt-in was never set here, so the request says "no".
		assertEquals("no", request.getString("optIn"));
		assertEquals(Arrays.asList("login", "sign in", "coppa true"), mCalls);
		assertTrue(mRave.isCurrentAuthenticated());
	}

	@Test
	public void closingCancelsOnceAndClosingAnEmailSceneGoesBackHome()
	{
		mRave.presentSignIn(mGame);
		tap(R.id.bfsp_email_login);
		// Closing the email scene goes back to the home scene, whose register button is visible
		// again, without any delegate call; closing home then reports a single cancel.
		tap(R.id.bfsp_close);
		assertNotNull(view(R.id.bfsp_register));
		assertTrue(mCalls.isEmpty());

		tap(R.id.bfsp_close);
		assertEquals(Arrays.asList("sign in canceled"), mCalls);
		assertFalse(bfgRaveInternal.sharedInstance().showingRaveModal());
		assertNull(view(R.id.bfsp_title));
	}

	@Test
	public void loginChecksTheEmailAndPasswordAndShowsTheServersErrors()
	{
		createAccount("ann@example.com", "secret");
		mRave.presentSignIn(mGame);
		tap(R.id.bfsp_email_login);
		type(R.id.bfsp_email, "ann.example.com");
		type(R.id.bfsp_password, "secret");
		tap(R.id.bfsp_sign_in);
		assertEquals("Enter a valid email address.", awaitMessage());
		type(R.id.bfsp_email, "ann@example.com");
		type(R.id.bfsp_password, "");
		tap(R.id.bfsp_sign_in);
		assertEquals("Enter your password.", awaitMessage());
		// The malformed email and the empty password are caught in the scene, so no login request
		// is sent.
		assertTrue(received("/sallig/signin").isEmpty());

		type(R.id.bfsp_password, "wrong");
		tap(R.id.bfsp_sign_in);
		// The server's errors for a wrong password and for an unknown email are shown as messages,
		// while the scene stays open and the user stays a guest.
		assertEquals("The password is wrong.", awaitMessage());
		type(R.id.bfsp_email, "bob@example.com");
		tap(R.id.bfsp_sign_in);
		assertEquals("No account has this email address.", awaitMessage());

		assertTrue(mCalls.isEmpty());
		assertTrue(mRave.isCurrentGuest());
		assertNotNull(view(R.id.bfsp_sign_in));
	}
}
