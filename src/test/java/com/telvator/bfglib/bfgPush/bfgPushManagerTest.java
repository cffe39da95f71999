/*
 * Checks push reporting at launch. A launch intent carrying opened_from_push and a payload bundle
 * is put on the game activity before it is created. After the SDK starts, the test waits for a
 * telemetry request carrying the push-opened event. It then checks that the BFG_OPENED_VIA_PUSH
 * notification carries the payload and that a push id was taken from the tracking JSON. A second
 * test pins which extras shouldReportPush accepts.
 */
package com.telvator.bfglib.bfgPush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.Posted;
import com.telvator.bfglib.SdkTestSupport;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.example.ExampleGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class bfgPushManagerTest
{
	@Test
	public void aLaunchFromAPushIsReportedOnTheFirstResume()
	{
		StandInServer server = SdkTestSupport.server();
		Bundle payload = new Bundle();
		// The tracking value is JSON whose id 42 is expected back as the string "42" from
		// getPushId.
		payload.putString("tracking", "{\"id\":42}");
		final Intent launch = new Intent(RuntimeEnvironment.getApplication(), ExampleGameActivity.class)
				.putExtra("opened_from_push", true).putExtra("payload", payload);
		// The game is launched by the push: its activity is created with the push's intent.
		Application.ActivityLifecycleCallbacks launchedByPush = new Application.ActivityLifecycleCallbacks()
		{
			// onActivityPreCreated runs before the activity's onCreate, so the SDK finds the push
			// intent when the first resume comes.
			@Override public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) { activity.setIntent(launch); }
			@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
			@Override public void onActivityStarted(Activity activity) { }
			@Override public void onActivityResumed(Activity activity) { }
			@Override public void onActivityPaused(Activity activity) { }
			@Override public void onActivityStopped(Activity activity) { }
			@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
			@Override public void onActivityDestroyed(Activity activity) { }
		};
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(launchedByPush);
		// The observer is created before the start so that a post made during startup is caught.
		Posted posted = new Posted("BFG_OPENED_VIA_PUSH");
		SdkTestSupport.start();
		// Unregistering right after the start keeps activities built later from getting the push
		// intent.
		RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(launchedByPush);

		// Loops until some request to the telemetry path has the push-opened event name in its
		// body.
		SdkTestSupport.runUntil("the push report", () -> server.requests("/telemetry/").stream().anyMatch(r -> r.body.contains(bfgPushManager.BFG_PUSH_OPENED_EVENT)));
		assertEquals("{\"id\":42}", ((Bundle) posted.await("BFG_OPENED_VIA_PUSH")).getString("tracking"));
		assertEquals("42", ((bfgManagerInternal) bfgManager.sharedInstance()).getPushId());
		// Removing the observer keeps it from collecting posts during later tests.
		NSNotificationCenter.RemoveObserver(posted);
	}

	@Test
	public void onlyExtrasMarkedAsFromAPushAreReported()
	{
		// Null and empty extras are not reported, either flag set to true is enough, and an
		// explicit false is not reported.
		assertFalse(bfgPushManager.shouldReportPush(null));
		assertFalse(bfgPushManager.shouldReportPush(new Bundle()));
		Bundle fromOwnPush = new Bundle();
		fromOwnPush.putBoolean("opened_from_push", true);
		assertTrue(bfgPushManager.shouldReportPush(fromOwnPush));
		Bundle fromPushMessage = new Bundle();
		fromPushMessage.putBoolean("pushMessage", true);
		assertTrue(bfgPushManager.shouldReportPush(fromPushMessage));
		Bundle notFromPush = new Bundle();
		notFromPush.putBoolean("opened_from_push", false);
		assertFalse(bfgPushManager.shouldReportPush(notFromPush));
	}
}
