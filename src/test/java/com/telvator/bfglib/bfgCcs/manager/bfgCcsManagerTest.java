package com.telvator.bfglib.bfgCcs.manager;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.telvator.bfglib.bfgutils.bfgGraphics.bfgAnchorLocation;
import com.telvator.bfglib.bfgutils.bfgGraphics.bfgRect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
public class bfgCcsManagerTest
{
	@Test
	public void boundsAreASquareOfTheWidthPercentAtEachAnchor()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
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
