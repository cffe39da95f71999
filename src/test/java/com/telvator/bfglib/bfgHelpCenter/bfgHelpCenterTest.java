/*
 * Starts the SDK against the test server and checks that showSupport opens bfgWebBrowser on the
 * server's English help index in mobile style.
 */
package com.telvator.bfglib.bfgHelpCenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telvator.bfglib.SdkTestSupport;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgWebBrowser;
import com.telvator.bfglib.example.ExampleGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class bfgHelpCenterTest
{
	@Test
	public void supportOpensTheSupportPageInTheBrowser()
	{
		// Read first, so the expected URL is built on the same server the SDK is started against.
		String server = SdkTestSupport.server().url();
		ExampleGameActivity game = SdkTestSupport.start().get();
		bfgManager.sharedInstance().showSupport();

		Intent shown = shadowOf(game).getNextStartedActivity();
		assertEquals(bfgWebBrowser.class.getName(), shown.getComponent().getClassName());
		// The start URL is the server base plus '/en/help/index.html?style=mobile'.
		assertEquals(server + "/en/help/index.html?style=mobile", shown.getStringExtra(bfgWebBrowser.START_URL_EXTRA_KEY));
	}
}
