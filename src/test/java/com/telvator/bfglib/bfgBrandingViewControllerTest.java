/*
 * Runs branding through the example game. Starting it suppresses placements and launches
 * bfgBrandingViewController with the two logo names, and the manager is paused while it shows. A
 * tap on the button that is the last child of the content view finishes the activity. After the
 * completed notification, the manager is no longer paused and placements are free again.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.telvator.bfglib.example.ExampleGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class bfgBrandingViewControllerTest
{
	@Test
	public void brandingShowsTheLogosUntilATapEndsIt()
	{
		ActivityController<ExampleGameActivity> game = SdkTestSupport.start();
		// Registered before branding starts, so the completed notification cannot be missed.
		Posted posted = new Posted(bfgBrandingViewController.BFGBRANDING_NOTIFICATION_COMPLETED);
		bfgManager.useBFGBranding(true);
		assertTrue(bfgManager.usingBFGBranding());
		bfgManager.sharedInstance().startBranding();
		assertTrue(bfgPlacementsInternal.placementsAreSuppressed());

		// Robolectric only records the launch; the branding activity is built below from this
		// intent.
		Intent shown = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(bfgBrandingViewController.class.getName(), shown.getComponent().getClassName());
		assertEquals(Arrays.asList("bfg_logo", "branding_logo"), shown.getSerializableExtra(bfgBrandingViewController.BRANDING_LIST_EXTRA_KEY));
		ActivityController<bfgBrandingViewController> branding = Robolectric.buildActivity(bfgBrandingViewController.class, shown).setup();
		ViewGroup content = branding.get().findViewById(android.R.id.content);
		ImageView logo = (ImageView) content.getChildAt(0);
		assertTrue(logo.getDrawable() != null);
		assertTrue(bfgManager.isPaused());

		// The skip button is the last child of the content view, above the logo.
		View skip = content.getChildAt(content.getChildCount() - 1);
		assertTrue(skip instanceof Button);
		skip.performClick();
		assertTrue(branding.get().isFinishing());
		// The activity is taken through the rest of its life before the notification is awaited.
		branding.pause().stop().destroy();
		posted.await(bfgBrandingViewController.BFGBRANDING_NOTIFICATION_COMPLETED);
		assertTrue(!bfgManager.isPaused());
		// The notification center outlives the test, so the recorder is removed.
		NSNotificationCenter.RemoveObserver(posted);
		assertFalse(bfgPlacementsInternal.placementsAreSuppressed());
	}
}
