/*
 * Checks that logging a placement with placement debug mode on shows a dialog asking which action
 * to take, with "In App Purchase" as its positive button.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class bfgPlacementsDebugUITest
{
	@Test
	public void placementInDebugModeAsksWhatToDo()
	{
		// Debug mode and a game service identifier are both set before start.
		Hashtable<String, Object> overrides = new Hashtable<>();
		overrides.put(bfgSettings.BFG_SETTING_PLACEMENT_DEBUG_MODE, true);
		overrides.put(bfgSettings.BFG_SETTING_GAME_SERVICE_IDENTIFIER, "game-1");
		SdkTestSupport.start(overrides);

		bfgPlacements.sharedInstance().logPlacement(bfgPlacements.BFG_PLACEMENT_LEVEL_FINISHED);
		// Idles so that the dialog posted by logPlacement is showing before it is read.
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Choose action for placement level_finished", shadowOf(dialog).getMessage().toString());
		assertEquals("In App Purchase", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}
}
