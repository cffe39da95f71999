/*
 * Checks the customer support button. Its bounds are a square whose side is the given percent of
 * the screen width; the first anchor places it across and the second down. Once shown, the button
 * is the last child of the content view and is labelled Help, with the bounds' left margin and
 * width. A tap opens bfgWebBrowser, and hiding the button detaches it from its parent.
 */
package com.telvator.bfglib.bfgCcs.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.telvator.bfglib.SdkTestSupport;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgWebBrowser;
import com.telvator.bfglib.example.ExampleGameActivity;
import com.telvator.bfglib.bfgutils.bfgGraphics.bfgAnchorLocation;
import com.telvator.bfglib.bfgutils.bfgGraphics.bfgRect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The qualifiers fix the screen size and density, so the computed bounds are the same on every
 * run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
public class bfgCcsManagerTest
{
	@Test
	public void theSupportButtonShowsAtItsBoundsOpensSupportAndHides()
	{
		ExampleGameActivity game = SdkTestSupport.start().get();
		// 20 percent of the width, with MAX across and MIN down: the top-right corner.
		bfgRect bounds = bfgManager.sharedInstance().createCcsButtonBounds(game, 20, bfgAnchorLocation.MAX, bfgAnchorLocation.MIN);
		bfgManager.sharedInstance().showCcsButton(game, bounds, "main_menu");

		assertTrue(bfgManager.sharedInstance().isShowingCcsButton());
		ViewGroup content = game.findViewById(android.R.id.content);
		Button button = (Button) content.getChildAt(content.getChildCount() - 1);
		assertEquals("Help", button.getText().toString());
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) button.getLayoutParams();
		// The bounds are floats and the layout values are ints, so the comparison truncates.
		assertEquals((int) bounds.x, params.leftMargin);
		assertEquals((int) bounds.width, params.width);

		button.performClick();
		// The tap's launch is read back as the next started intent.
		assertEquals(bfgWebBrowser.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

		bfgManager.sharedInstance().hideCcsButton(game);
		assertFalse(bfgManager.sharedInstance().isShowingCcsButton());
		// A null parent shows that hiding removed the button from the view tree.
		assertNull(button.getParent());
	}

	@Test
	public void boundsAreASquareOfTheWidthPercentAtEachAnchor()
	{
		// A plain activity with no SDK start: the static bounds method needs only the display
		// metrics.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// For example, if the metrics report 400 by 800 pixels, the side is 40, centre-right is at
		// x 360 and y 380, and bottom-centre is at x 180 and y 760.
		float size = metrics.widthPixels / 10f;

		bfgRect topLeft = bfgCcsManager.createCcsButtonBounds(activity, 10, bfgAnchorLocation.MIN, bfgAnchorLocation.MIN);
		assertEquals(0, topLeft.x, 0.01);
		assertEquals(0, topLeft.y, 0.01);
		assertEquals(size, topLeft.width, 0.01);
		assertEquals(size, topLeft.height, 0.01);

		bfgRect centreRight = bfgCcsManager.createCcsButtonBounds(activity, 10, bfgAnchorLocation.MAX, bfgAnchorLocation.CENTER);
		assertEquals(metrics.widthPixels - size, centreRight.x, 0.01);
		assertEquals((metrics.heightPixels - size) / 2, centreRight.y, 0.01);

		bfgRect bottomCentre = bfgCcsManager.createCcsButtonBounds(activity, 10, bfgAnchorLocation.CENTER, bfgAnchorLocation.MAX);
		assertEquals((metrics.widthPixels - size) / 2, bottomCentre.x, 0.01);
		assertEquals(metrics.heightPixels - size, bottomCentre.y, 0.01);
	}
}
