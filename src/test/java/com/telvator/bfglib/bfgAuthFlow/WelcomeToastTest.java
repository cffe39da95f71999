/*
 * Checks that, once a Big Fish account is connected and the Rave display name is changed,
 * WelcomeToast shows a dialog that greets the player by that name under a "Welcome back" label
 * with a typeface set, and that the dialog then closes without the test dismissing it.
 */
package com.telvator.bfglib.bfgAuthFlow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import co.midalor.bigfishscenepack.SceneTestBase;

import com.telvator.bfglib.R;
import com.telvator.bfglib.SdkTestSupport;
import com.telvator.bfglib.bfgreporting.bfgRave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WelcomeToastTest
{
	@Test
	public void aSignedInPlayerIsWelcomedByName()
	{
		Activity game = SdkTestSupport.start().get();
		// The connect and name change below need Rave to have an id, so the test waits for one
		// first.
		SdkTestSupport.runUntil("Rave ready", () -> bfgRave.sharedInstance().currentRaveId() != null);
		SceneTestBase.connectBigFish("hmid-toast", "toast@example.com", null, null);
		bfgRave.changeRaveDisplayName("Ann Example");

		WelcomeToast.showIfLoggedIn(game);
		// The name may be filled in after the dialog shows, so the wait checks the name text as
		// well as the showing state.
		SdkTestSupport.runUntil("the welcome toast", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& "Ann Example".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.af_welcome_user_name)).getText().toString()));
		Dialog toast = ShadowDialog.getLatestDialog();
		TextView welcome = toast.findViewById(R.id.af_welcome_welcome_label);
		assertEquals("Welcome back", welcome.getText().toString());
		assertNotNull(welcome.getTypeface());

		// Nothing here dismisses the dialog; runUntil keeps the looper running until it closes
		// itself, failing after 20 seconds.
		SdkTestSupport.runUntil("the toast goes", () -> !toast.isShowing());
		assertFalse(toast.isShowing());
	}
}
