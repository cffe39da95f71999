/*
 * Checks that bfgNotification builds notification channels from the "notification_channels"
 * setting on each launch and routes notifications to them. Channel ids are lowercased, names can
 * point to string resources, importance comes from the setting, and a "general" channel is added
 * for unknown ids. Channels dropped from the setting disappear on the next launch.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class bfgNotificationTest
{
	private final Context mContext = RuntimeEnvironment.getApplication();
	private final NotificationManager mNotifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * One channel entry as the setting holds it, with every field a string.
	 */
	private static Hashtable<String, String> channel(String id, String name, String importance)
	{
		Hashtable<String, String> channel = new Hashtable<>();
		channel.put("id", id);
		channel.put("name", name);
		channel.put("importance", importance);
		return channel;
	}

	// Channels are built once per process, so each call stands for a new launch.
	private TreeMap<String, NotificationChannel> launch(Hashtable<String, String>... channels)
	{
		Vector<Hashtable<String, String>> setting = new Vector<>();
		for (Hashtable<String, String> channel : channels) {
			setting.add(channel);
		}
		// Replaces the setting and clears the once-per-process flag so that
		// buildNotificationChannels runs again.
		bfgSettings.set("notification_channels", setting);
		setStaticField(bfgNotification.class, "sNotificationChannelsHaveBeenDefined", false);
		bfgNotification.buildNotificationChannels(mContext);

		// Building the channels leaves the setting's entries in place.
		assertEquals(channels.length, setting.size());
		// A TreeMap sorts by id, so the printed key set is stable.
		TreeMap<String, NotificationChannel> built = new TreeMap<>();
		for (NotificationChannel channel : mNotifications.getNotificationChannels()) {
			built.put(channel.getId(), channel);
		}
		return built;
	}

	@Test
	public void channelsFollowTheSettingFromLaunchToLaunch()
	{
		SdkTestSupport.start();

		// "Rewards" becomes the id "rewards", its name resolves the ratings_ok string to "OK", and
		// "4" gives IMPORTANCE_HIGH. "general" appears even though the setting never lists it.
		TreeMap<String, NotificationChannel> built = launch(channel("Rewards", "R.string.ratings_ok", "4"), channel("news", "News", "2"));
		assertEquals("[general, news, rewards]", built.keySet().toString());
		assertEquals("OK", built.get("rewards").getName());
		assertEquals(NotificationManager.IMPORTANCE_HIGH, built.get("rewards").getImportance());
		assertEquals("General Notifications", built.get("general").getName());

		// The channel id is matched regardless of case, so "REWARDS" lands in "rewards", while an
		// unknown id falls back to "general".
		bfgNotification.submitNotification(mContext, 7, "t", "m", android.R.drawable.ic_dialog_info, 0, null, null, "REWARDS", null, true);
		bfgNotification.submitNotification(mContext, 8, "t", "m", android.R.drawable.ic_dialog_info, 0, null, null, "unknown", null, true);
		assertEquals("rewards", shadowOf(mNotifications).getNotification(7).getChannelId());
		assertEquals("general", shadowOf(mNotifications).getNotification(8).getChannelId());

		// A channel without a valid importance gets the default one.
		assertEquals(NotificationManager.IMPORTANCE_DEFAULT, launch(channel("news", "News", "2"), channel("quiet", "Quiet", "loud")).get("quiet").getImportance());
		// A launch whose setting no longer lists rewards or quiet deletes them, leaving only news
		// and general.
		assertEquals("[general, news]", launch(channel("news", "News", "2")).keySet().toString());
	}
}
