package com.telvator.bfglib.bfgPush;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class bfgPushManagerTest
{
	@Test
	public void onlyExtrasMarkedAsFromAPushAreReported()
	{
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
