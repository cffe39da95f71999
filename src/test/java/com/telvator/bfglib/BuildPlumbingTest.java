/*
 * Checks that the test build merges the manifest and the resources: exactly one receiver in this
 * package, AutoStartReceiver, answers BOOT_COMPLETED, and the medium text size resolves to 16.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BuildPlumbingTest
{
	@Test
	public void manifestReceiverAndResourcesAreFound()
	{
		Context context = RuntimeEnvironment.getApplication();
		// setPackage limits the query to this app's own receivers.
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName());
		List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(boot, 0);
		assertEquals(1, receivers.size());
		assertEquals(AutoStartReceiver.class.getName(), receivers.get(0).activityInfo.name);
		assertEquals(16, context.getResources().getInteger(R.integer.medium_text_size));
	}
}
