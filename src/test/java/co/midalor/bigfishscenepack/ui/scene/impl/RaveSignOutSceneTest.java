/*
 * Tests the sign-out scene: a guest gets none, while a signed-in user who confirms it is logged
 * out, with only "logout" reported and the old id kept as the last id.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.midalor.bigfishscenepack.SceneTestBase;

import com.telvator.bfglib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RaveSignOutSceneTest extends SceneTestBase
{
	@Test
	public void signingOutLogsOutAndTheDelegateHears() throws Exception
	{
		// A guest has nothing to sign out of, so no scene appears.
		mRave.logoutCurrentUserWithScene(mGame);
		assertNull(view(R.id.bfsp_sign_out));

		createAccount("max@example.com", "pw");
		mRave.presentSignIn(mGame);
		signIn("max@example.com", "pw");
		String accountId = mRave.currentRaveId();
		// Clearing drops the sign-in calls so only what sign-out reports is compared.
		mCalls.clear();
		mRave.logoutCurrentUserWithScene(mGame, "settings");
		tap(R.id.bfsp_sign_out);

		assertEquals(Arrays.asList("logout"), mCalls);
		assertTrue(mRave.isCurrentGuest());
		assertEquals(accountId, mRave.lastRaveId());
		assertNull(view(R.id.bfsp_title));
	}
}
