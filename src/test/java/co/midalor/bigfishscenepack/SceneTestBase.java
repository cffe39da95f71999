package co.midalor.bigfishscenepack;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.susi.SusiServer;
import co.midalor.bigfishscenepack.susi.listener.SignUpListener;
import co.midalor.bigfishscenepack.susi.model.SignUpResponse;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveAuthentication;

import com.telvator.bfglib.R;
import com.telvator.bfglib.SdkTestSupport;
import com.telvator.bfglib.bfgreporting.bfgRave;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * The scene tests' common steps: the SDK started as a game starts it, with a new account server
 * stand-in and a guest user, and no game authenticator left after a test; the delegate's calls recorded by name; scenes read and tapped.
 */
public abstract class SceneTestBase
{
	protected final bfgRave mRave = bfgRave.sharedInstance();
	protected final List<String> mCalls = new ArrayList<>();
	protected Activity mGame;

	private final bfgRave.bfgRaveDelegate mDelegate = new bfgRave.bfgRaveDelegate()
	{
		public void bfgRaveUserDidLogin(bfgRave.LoginDetails details) { mCalls.add("login"); }
		public void bfgRaveUserDidLogout() { mCalls.add("logout"); }
		public void bfgRaveUserLoginError(Exception error) { mCalls.add("login error"); }
		public void bfgRaveProfileSucceeded() { mCalls.add("profile"); }
		public void bfgRaveProfileFailedWithError(Exception error) { mCalls.add("profile error"); }
		public void bfgRaveProfileCanceled() { mCalls.add("profile canceled"); }
		public void bfgRaveSignInSucceeded() { mCalls.add("sign in"); }
		public void bfgRaveSignInCOPPAResult(boolean passedCOPPAcheck) { mCalls.add("coppa " + passedCOPPAcheck); }
		public void bfgRaveSignInFailedWithError(Exception error) { mCalls.add("sign in error"); }
		public void bfgRaveSignInCancelled() { mCalls.add("sign in canceled"); }
		public void bfgRaveChangeDisplayNameDidSucceed() { mCalls.add("name changed"); }
		public void bfgRaveChangeDisplayNameDidFailWithError(Exception error) { mCalls.add("name refused"); }
	};

	@Before
	public void startSdk()
	{
		// A new account server client, as in a new process, takes the host of this test's server
		setStaticField(SusiServer.class, "sInstance", null);
		RaveSettings.set(SusiServer.SETTINGS_HOST, SdkTestSupport.server().url());
		mGame = SdkTestSupport.start().get();
		awaitRaveReady();
		MidaLor.logOut();
		idle();
		mRave.setDelegate(mDelegate);
	}

	/** Closes what a test left open, top first, so no sign-in modal stays flagged for later tests. */
	@After
	public void closeScenes()
	{
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--)
		{
			dialogs.get(i).cancel();
		}
		idle();
		bigFishPlugin().setAuthenticator(null);
	}

	protected static BFIDConnectPlugin bigFishPlugin()
	{
		for (RaveConnectPlugin plugin : MidaLor.authenticationManager.getConnectPlugins())
		{
			if (plugin instanceof BFIDConnectPlugin)
			{
				return (BFIDConnectPlugin) plugin;
			}
		}
		return null;
	}

	/** Waits until Rave reports that it is ready, and returns the Rave id that it reports. */
	public static String awaitRaveReady()
	{
		final String[] ready = new String[1];
		bfgRave.sharedInstance().listenForRaveReady(raveId -> ready[0] = raveId);
		SdkTestSupport.runUntil("Rave ready", () -> ready[0] != null);
		return ready[0];
	}

	/** Signs in with the BigFish plugin through a game's authenticator that answers with the token, email and name. */
	public static void connectBigFish(final String token, final String email, final String name, RaveCompletionListener listener)
	{
		bigFishPlugin().setAuthenticator(new BFIDConnectPlugin.Authenticator()
		{
			@Override
			public void authenticate(ResultHandler handler)
			{
				handler.onAuthenticated(token, email, name);
			}
		});
		RaveAuthentication.connectTo("BigFish", null, listener);
	}

	/** Makes an account on the account server, as the sign-up scene does. */
	protected static void createAccount(String email, String password)
	{
		final List<SignUpResponse> answers = new ArrayList<>();
		SusiAPI.getInstance().signUp(email, password, false, new SignUpListener()
		{
			@Override
			public void onResponse(SignUpResponse response, SocketTimeoutException exception)
			{
				answers.add(response);
			}
		});
		SdkTestSupport.runUntil("the account", () -> !answers.isEmpty());
	}

	/** Signs in from the home scene with email and password; the delegate hears it. */
	protected void signIn(String email, String password)
	{
		tap(R.id.bfsp_email_login);
		type(R.id.bfsp_email, email);
		type(R.id.bfsp_password, password);
		tap(R.id.bfsp_sign_in);
		await("sign in");
	}

	/** The bodies of the requests to the path. */
	protected static List<String> received(String path)
	{
		List<String> bodies = new ArrayList<>();
		for (StandInServer.Request request : SdkTestSupport.server().requests(path))
		{
			bodies.add(request.body);
		}
		return bodies;
	}

	protected void await(final String call)
	{
		SdkTestSupport.runUntil(call, () -> mCalls.contains(call));
	}

	/** The view with the id in the topmost shown scene that has one, or null. */
	protected static View view(int id)
	{
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--)
		{
			View view = dialogs.get(i).isShowing() ? dialogs.get(i).findViewById(id) : null;
			if (view != null)
			{
				return view;
			}
		}
		return null;
	}

	protected static void type(int id, String text)
	{
		((EditText) view(id)).setText(text);
	}

	protected static void tap(int id)
	{
		view(id).performClick();
		idle();
	}

	/** Waits for a message over the scene, closes it and returns its text. */
	protected static String awaitMessage()
	{
		SdkTestSupport.runUntil("a message", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		message.dismiss();
		return shadowOf(message).getMessage().toString();
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
