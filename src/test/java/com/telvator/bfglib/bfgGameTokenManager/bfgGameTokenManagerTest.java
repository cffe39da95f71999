package com.telvator.bfglib.bfgGameTokenManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.Posted;
import com.telvator.bfglib.SdkTestSupport;
import com.telvator.bfglib.bfgSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


@RunWith(RobolectricTestRunner.class)
public class bfgGameTokenManagerTest
{
	private final List<Object> results = new ArrayList<>();

	/**
	 * Tokens and errors go into one list, so each call's outcome is checked by its index.
	 */
	private final bfgGameTokenManager.TokenListener listener = new bfgGameTokenManager.TokenListener()
	{
		@Override
		public void onCompletion(String token)
		{
			results.add(token);
		}

		@Override
		public void onError(Exception e)
		{
			results.add(e);
		}
	};

	private static Map<String, Object> tokenSettings(String gameServiceId)
	{
		Map<String, Object> settings = new HashMap<>();
		settings.put(bfgSettings.BFG_SETTING_GAME_SERVICE_IDENTIFIER, gameServiceId);
		return settings;
	}

	@Test
	public void theTokenIsFetchedKeptAndRefreshedOnTheNextStart()
	{
		// Each start builds a new manager and writes and reloads the settings, so a kept token
		// lives on as it would across a restart.
		SdkTestSupport.start(tokenSettings("game-1"));
		bfgGameTokenManager.waitForToken(listener);
		SdkTestSupport.runUntil("the token", () -> !results.isEmpty());
		String first = (String) results.get(0);
		assertTrue(first.startsWith("game-1."));
		assertEquals(first, bfgSettings.getString(bfgSettings.BFG_SETTING_GAME_SERVICE_TOKEN, null));

		// Registered before the second start, so the refresh notification it posts is recorded.
		Posted posted = new Posted(bfgGameTokenManager.BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION);
		SdkTestSupport.start(tokenSettings("game-1"));
		posted.await(bfgGameTokenManager.BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION);
		NSNotificationCenter.RemoveObserver(posted);
		String refreshed = bfgSettings.getString(bfgSettings.BFG_SETTING_GAME_SERVICE_TOKEN, null);
		assertNotEquals(first, refreshed);
		// No wait follows, so with a token stored the listener is called before waitForToken
		// returns.
		bfgGameTokenManager.waitForToken(listener);
		assertEquals(refreshed, results.get(1));
	}

	@Test
	public void withoutAGameServiceIdOrAnAnswerTheListenerHearsAnErrorUnlessATokenIsKept()
	{
		Map<String, Object> settings = tokenSettings("game-2");
		settings.put(bfgGameTokenManager.BFG_SETTING_GAME_TOKEN_SERVER, SdkTestSupport.server().url() + "/none");
		settings.remove(bfgSettings.BFG_SETTING_GAME_SERVICE_IDENTIFIER);
		SdkTestSupport.start(settings);
		bfgGameTokenManager.waitForToken(listener);
		// Without an id the error comes back at once, with no wait.
		assertTrue(results.get(0) instanceof IllegalStateException);

		settings.put(bfgSettings.BFG_SETTING_GAME_SERVICE_IDENTIFIER, "game-2");
		SdkTestSupport.start(settings);
		bfgGameTokenManager.waitForToken(listener);
		// The failed request ends later, so this one is waited for.
		SdkTestSupport.runUntil("the error", () -> results.size() == 2);
		assertTrue(results.get(1) instanceof Exception);

		// Override settings win over the SDK's own, so this puts a kept token in place before the
		// start.
		settings.put(bfgSettings.BFG_SETTING_GAME_SERVICE_TOKEN, "kept");
		SdkTestSupport.start(settings);
		bfgGameTokenManager.waitForToken(listener);
		assertEquals("kept", results.get(2));
	}
}
