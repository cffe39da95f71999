/*
 * Opens the privacy page through bfgManager and follows the browser activity it starts. The
 * captured intent is built into a bfgWebBrowser activity, whose web view (id 5001) has loaded the
 * privacy page while the manager is paused. The Back button (id 5000) finishes the activity. After
 * looper tasks run, the web-browser-closed notification is posted and the pause ends.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;

import com.telvator.bfglib.example.ExampleGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class bfgWebBrowserTest
{
	@Test
	public void privacyPageOpensInTheBrowserAndBackClosesIt()
	{
		ExampleGameActivity game = SdkTestSupport.start().get();
		Posted posted = new Posted(bfgManager.BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED);
		bfgManager.sharedInstance().showPrivacy();

		Intent shown = shadowOf(game).getNextStartedActivity();
		assertEquals(bfgWebBrowser.class.getName(), shown.getComponent().getClassName());
		// Robolectric only records started activities, so the test builds the browser from the
		// captured intent.
		ActivityController<bfgWebBrowser> browser = Robolectric.buildActivity(bfgWebBrowser.class, shown).create();
		WebView page = browser.get().findViewById(5001);
		assertEquals("http://www.games-vendor.example/en/company/privacy.html", shadowOf(page).getLastLoadedUrl());
		// The manager stays paused while the browser is open.
		assertTrue(bfgManager.isPaused());

		Button back = browser.get().findViewById(5000);
		assertEquals("Back", back.getText().toString());
		back.performClick();
		assertTrue(browser.get().isFinishing());
		browser.destroy();
		// Task by task: the loading text's animation keeps a test's looper busy for ever.
		for (int task = 0; task < 100 && posted.names().isEmpty(); task++)
		{
			// Capped at 100 tasks, so a notification that never arrives fails at the assertion
			// below instead of hanging the test.
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals(bfgManager.BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED, posted.names().get(0));
		// The pause ends only after the closed notification has been posted.
		assertFalse(bfgManager.isPaused());
		NSNotificationCenter.RemoveObserver(posted);
	}
}
