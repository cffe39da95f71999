/*
 * Checks how placements travel through bfgPlacementsInternal to a provider that records them. A
 * registered provider receives a placement only while it is enabled. While placements are
 * suppressed, the provider's logPlacement calls deferPlacement instead of recording, and the test
 * expects the deferred names to come back through logPlacement once suppression lifts. tearDown
 * disables the shared provider and lifts suppression on the shared bfgPlacements instance, so the
 * next test starts with both off.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telvator.bfglib.bfgreporting.bfgGameReporting;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The placement rules, with a provider that records what reaches it and, like the interstitial
 * manager, defers what is logged while placements are suppressed.
 */
public class bfgPlacementsInternalTest
{
	private final RecordingProvider mProvider = new RecordingProvider();

	@After
	public void tearDown()
	{
		// registerProvider is static, so this provider may stay registered after the test;
		// disabling it stops it recording the placements of later tests.
		mProvider.enabled = false;
		bfgPlacements.sharedInstance().setSuppressPlacement(false);
	}

	@Test
	public void gameReportingPlacementReachesEnabledProvidersOnly()
	{
		RecordingProvider disabled = new RecordingProvider();
		disabled.enabled = false;
		bfgPlacementsInternal.registerProvider(disabled);
		bfgPlacementsInternal.registerProvider(mProvider);
		// The same provider is registered twice, yet the assertion below expects a single
		// "mainmenu_shown", so a repeated registration must not double delivery.
		bfgPlacementsInternal.registerProvider(mProvider);

		bfgGameReporting.sharedInstance().logMainMenuShown();

		assertEquals(List.of("mainmenu_shown"), mProvider.logged);
		assertTrue(disabled.logged.isEmpty());
	}

	@Test
	public void placementsLoggedWhileSuppressedReplayOnceInOrderWhenSuppressionLifts()
	{
		bfgPlacementsInternal.registerProvider(mProvider);
		bfgPlacementsInternal.initialize(true);
		// After initialize(true) and then initialize(false), the test expects placements to be
		// suppressed until setSuppressPlacement(false) is called.
		bfgPlacementsInternal.initialize(false);
		bfgPlacements placements = bfgPlacements.sharedInstance();

		placements.logPlacement("level_started");
		placements.logPlacement("game_hint");
		// The replay below contains "level_started" once, so a name deferred twice is expected to
		// be delivered only once, at its first position.
		placements.logPlacement("level_started");
		// Pause and resume still reach the provider while suppressed, but this resume delivers
		// none of the deferred placements.
		bfgPlacementsInternal.onPause(null);
		bfgPlacementsInternal.onResume(null);
		assertEquals(List.of("pause", "resume"), mProvider.lifecycle);
		assertTrue(mProvider.logged.isEmpty());

		placements.setSuppressPlacement(false);
		assertEquals(List.of("level_started", "game_hint"), mProvider.logged);
		// Lifting suppression a second time adds nothing, so the first replay must empty the
		// deferred queue.
		placements.setSuppressPlacement(false);
		assertEquals(2, mProvider.logged.size());
	}

	@Test
	public void resumeReplaysAPlacementDeferredAfterSuppressionLifted()
	{
		bfgPlacementsInternal.registerProvider(mProvider);
		// No suppression is active here, so the name is queued directly and the onResume below is
		// expected to deliver it.
		bfgPlacementsInternal.deferPlacement("game_resumed", mProvider);

		bfgPlacementsInternal.onResume(null);

		assertEquals(List.of("game_resumed"), mProvider.logged);
	}

	private static class RecordingProvider implements bfgPlacementsInternal.PlacementProvider
	{
		boolean enabled = true;
		final List<String> logged = new ArrayList<>();
		final List<String> lifecycle = new ArrayList<>();

		@Override
		public boolean isPresenting()
		{
			return false;
		}

		@Override
		public void logPlacement(String name)
		{
			// Handing the name back to deferPlacement lets a later replay call this method again;
			// by then suppression is off and the name lands in logged.
			if (bfgPlacementsInternal.placementsAreSuppressed())
			{
				bfgPlacementsInternal.deferPlacement(name, this);
			}
			else
			{
				logged.add(name);
			}
		}

		@Override
		public void onResume(Activity resumingActivity)
		{
			lifecycle.add("resume");
		}

		@Override
		public void onPause()
		{
			lifecycle.add("pause");
		}

		@Override
		public boolean isEnabled()
		{
			return enabled;
		}
	}
}
