/*
 * Checks the login scene behind the plugin that RaveAuthentication.connectTo uses, and the
 * forgot-password flow. Through SceneTestBase, each test runs against a new account server client
 * with a guest user. mTokenResults records each connect completion, in order, as "connected" or
 * the exception's message. The first test drives three connects: one through the login scene, one
 * cancelled by closing the scene, and one answered by a game authenticator. The second test feeds
 * the forgot button a malformed email, an unknown one, a known one and one that times out, and
 * reads each message.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.SceneTestBase;
import co.midalor.bigfishscenepack.susi.SusiServer;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.core.RaveAuthentication;

import com.telvator.bfglib.R;
import com.telvator.bfglib.SdkTestSupport;

import org.apache.http.client.HttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectThirdPartySceneTest extends SceneTestBase
{
	private final List<Object> mTokenResults = new ArrayList<>();
	private final RaveCompletionListener mConnected = new RaveCompletionListener()
	{
		@Override
		public void onComplete(RaveException exception)
		{
			// Keeps the message text instead of the exception, so the whole sequence can be
			// compared with one assertEquals.
			mTokenResults.add(exception == null ? "connected" : exception.getMessage());
		}
	};

	@Test
	public void theBigFishPluginGetsItsTokenFromTheLoginSceneOrTheGamesAuthenticator()
	{
		BFIDConnectPlugin plugin = bigFishPlugin();
		// With no authenticator the plugin shows its own login scene, which the type and tap calls
		// below fill in.
		plugin.setAuthenticator(null);
		createAccount("sam@example.com", "pw");
		RaveAuthentication.connectTo("BigFish", null, mConnected);
		type(R.id.bfsp_email, "sam@example.com");
		type(R.id.bfsp_password, "pw");
		tap(R.id.bfsp_sign_in);
		// The sign-in goes to the server, so runUntil keeps processing until the completion
		// arrives.
		SdkTestSupport.runUntil("connected", () -> !mTokenResults.isEmpty());
		assertTrue(mRave.isCurrentAuthenticated());
		assertEquals(mRave.currentRaveId(), MidaLor.getCurrentUser().getRaveId());

		mRave.logoutCurrentUser();
		RaveAuthentication.connectTo("BigFish", null, mConnected);
		// Closing the scene completes the second connect with the cancel message.
		tap(R.id.bfsp_close);
		// Once an authenticator is set, connectTo uses it and shows no scene; onFailed passes its
		// text on as the error message.
		plugin.setAuthenticator(new BFIDConnectPlugin.Authenticator()
		{
			@Override
			public void authenticate(ResultHandler handler)
			{
				handler.onFailed("refused by the game");
			}
		});
		RaveAuthentication.connectTo("BigFish", null, mConnected);

		assertEquals(Arrays.<Object>asList("connected", "The sign in was cancelled", "refused by the game"), mTokenResults);
		assertTrue(mRave.isCurrentGuest());
		assertNull(view(R.id.bfsp_title));
	}

	@Test
	public void forgotPasswordSaysSentUnknownOrUnavailable()
	{
		createAccount("sam@example.com", "pw");
		mRave.presentSignIn(mGame);
		tap(R.id.bfsp_email_login);
		type(R.id.bfsp_email, "sam");
		tap(R.id.bfsp_forgot);
		assertEquals("Enter a valid email address.", awaitMessage());
		type(R.id.bfsp_email, "pat@example.com");
		tap(R.id.bfsp_forgot);
		assertEquals("No account has this email address.", awaitMessage());
		type(R.id.bfsp_email, "sam@example.com");
		tap(R.id.bfsp_forgot);
		assertEquals("We sent you an email to reset your password.", awaitMessage());
		// Only the unknown and the known emails reach the server, because the malformed one is
		// rejected before sending; the body is form-encoded, so @ becomes %40.
		assertEquals(Arrays.asList("email_forgot=pat%40example.com&action=forgot_pass", "email_forgot=sam%40example.com&action=forgot_pass"),
				received("/sallig/forgotpass"));

		// The client's socket timeout drops to 200 ms while the handler below sleeps 1000 ms, so
		// the request times out and the scene shows the unreachable message.
		HttpConnectionParams.setSoTimeout(((HttpClient) getField(SusiServer.getInstance(), "mClient")).getParams(), 200);
		SdkTestSupport.server().handle("/sallig/forgotpass", new StandInServer.Endpoint()
		{
			@Override
			public StandInServer.Answer handle(StandInServer.Request request) throws InterruptedIOException
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					// An interruption is rethrown as InterruptedIOException, the only checked
					// exception handle declares.
					throw new InterruptedIOException();
				}
				return new StandInServer.Answer(200, "{}");
			}
		});
		tap(R.id.bfsp_forgot);
		assertEquals("The server cannot be reached. Try again later.", awaitMessage());
		// The forgot-password flow reports nothing to the delegate.
		assertTrue(mCalls.isEmpty());
	}
}
