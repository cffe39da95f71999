/*
 * Checks that game milestone calls are logged as placements with fixed names. A registered
 * provider records each name it is asked to log, and the test compares that list, in call order,
 * with the expected names. It also checks that opening a paywall sets the purchase location to the
 * paywall type.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.telvator.bfglib.bfgPlacementsInternal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class bfgGameReportingTest
{
	@Test
	public void milestonesAreLoggedAsTheirPlacements()
	{
		final List<String> logged = new ArrayList<>();
		// The provider reports itself enabled and not presenting, so each placement call reaches
		// logPlacement.
		bfgPlacementsInternal.registerProvider(new bfgPlacementsInternal.PlacementProvider()
		{
			public boolean isPresenting() { return false; }
			public void logPlacement(String name) { logged.add(name); }
			public void onResume(Activity resumingActivity) { }
			public void onPause() { }
			public boolean isEnabled() { return true; }
		});
		bfgGameReporting reporting = bfgGameReporting.sharedInstance();
		reporting.logMainMenuShown();
		reporting.logLevelFinished("3");
		reporting.logAchievementEarned("gold");
		// The paywall name is used as a prefix: "end" gives end_paywall_opened and
		// end_paywall_closed.
		reporting.logPurchasePayWallShown("end");
		reporting.logPurchasePayWallClosed("end");
		reporting.logCustomPlacement("shop_opened");

		assertEquals(Arrays.asList("mainmenu_shown", "level_finished", "achievement_earned", "end_paywall_opened",
				"end_paywall_closed", "shop_opened"), logged);
		// After the paywall calls, the purchase location reads as the paywall type.
		assertEquals(bfgGameReporting.BFG_PURCHASE_TYPE_PAYWALL, reporting.getPurchaseLocation());
	}
}
