/*
 * Tests the email sign-up scene in two uses. Opened from the splash as a newsletter sign-up, it
 * subscribes and signs the user in, and afterwards it is not offered again. Opened for
 * registration, it refuses an email that already has an account.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import co.midalor.bigfishscenepack.SceneTestBase;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgSplash;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class RaveSignUpEmailSceneTest extends SceneTestBase
{
	@Test
	public void newsletterSignUpSubscribesAndSignsIn() throws Exception
	{
		assertFalse(mRave.getNewsletterSignedUp());
		bfgSplash.displayNewsletter(mGame, "splash");
		assertEquals("Sign up for our newsletter", ((TextView) view(R.id.bfsp_title)).getText().toString());
		// The opt-in box is hidden here, yet the request says "yes": signing up through the
		// newsletter opts the user in.
		assertEquals(View.GONE, view(R.id.bfsp_opt_in).getVisibility());
		type(R.id.bfsp_email, "lou@example.com");
		type(R.id.bfsp_password, "пароль");
		((NumberPicker) view(R.id.bfsp_birth_year)).setValue(1990);
		tap(R.id.bfsp_sign_up);
		await("sign in");

		JSONObject request = new JSONObject(received("/api/rave/signup").get(0));
		// The signup body is JSON and carries the password as plain text, not percent-encoded.
		assertEquals("пароль", request.getString("pass"));
		assertEquals("yes", request.getString("optIn"));
		assertEquals("FREE TO PLAY NEWSLETTER", request.getString("newsletter"));
		assertTrue(bfgSettings.getBoolean("newsletter_subscribed", false));
		assertTrue(mRave.getNewsletterSignedUp());
		// A second display call shows nothing once the user has signed up.
		bfgSplash.displayNewsletter(mGame, "splash");
		assertNull(view(R.id.bfsp_title));
	}

	@Test
	public void anEmailThatHasAnAccountIsRefused()
	{
		createAccount("lou@example.com", "pw");
		mRave.presentSignIn(mGame);
		tap(R.id.bfsp_register);
		type(R.id.bfsp_email, "lou@example.com");
		type(R.id.bfsp_password, "other");
		((NumberPicker) view(R.id.bfsp_birth_year)).setValue(1990);
		tap(R.id.bfsp_sign_up);

		assertEquals("An account already has this email address.", awaitMessage());
		// Two signup requests: one from createAccount and the refused one from the scene.
		assertEquals(2, received("/api/rave/signup").size());
		assertTrue(mCalls.isEmpty());
		assertTrue(mRave.isCurrentGuest());
	}
}
