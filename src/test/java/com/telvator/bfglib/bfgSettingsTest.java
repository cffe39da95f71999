/*
 * Checks how bfgSettings reads values: first-launch defaults, overrides passed to
 * SdkTestSupport.start that take precedence over later set calls, conversion between stored types,
 * and a value set before a pause that can be read back after the settings are restarted.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.example.ExampleGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class bfgSettingsTest
{
	@Test
	public void firstLaunchDefaultsAndOverridesAreReadAndOverridesWin()
	{
		// The override map is handed to start, before any set call.
		SdkTestSupport.start(Collections.<String, Object>singletonMap("dashboard_timeout", "5"));
		assertEquals("google", bfgSettings.getString("app_store", null));
		assertEquals(0, bfgSettings.getInteger("dashboard_active", -1));
		assertEquals(5, bfgSettings.getInteger("dashboard_timeout", -1));
		bfgSettings.set("dashboard_timeout", 7);
		// The override of 5 survives the set to 7, so a read returns the override first.
		assertEquals(5, bfgSettings.getInteger("dashboard_timeout", -1));
		bfgSettings.set("typed", 1);
		// A stored integer 1 reads back as true and as 1.0, so the typed getters convert.
		assertTrue(bfgSettings.getBoolean("typed", false));
		assertEquals(1.0, bfgSettings.getDouble("typed", 0), 0);
	}

	@Test
	public void settingsAreSavedWhenTheAppPausesAndReadBackAfterARestart()
	{
		ActivityController<ExampleGameActivity> game = SdkTestSupport.start();
		bfgSettings.set("saved_on_pause", "kept");
		// The test expects this pause to save the setting, so that after restartSettings and
		// initialize the value reads back as "kept".
		game.pause().stop();

		SdkTestSupport.restartSettings();
		bfgSettings.initialize();
		assertEquals("kept", bfgSettings.getString("saved_on_pause", null));
	}
}
