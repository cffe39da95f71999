/*
 * Checks how startup alerts from the server's notification list are shown. An alert that is open
 * by date and matches the user's language is shown while the game is paused. Its positive button
 * opens its link, resumes the game and records the id in "notificationsshown.pb", so a show-once
 * alert is not shown again when the settings-updated notification is posted.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class bfgNotificationUITest
{
	/**
	 * The window spans 2000 to 2100, so the current time falls inside it.
	 */
	private static final String OPEN = "2000-01-01T00:00:00-0800";
	private static final String CLOSE = "2100-01-01T00:00:00-0800";
	// Alerts are last modified before they open.
	private static final String MODIFIED = "1999-12-01T00:00:00-0800";

	/**
	 * Builds one alert as show-once, with an external link on its "Play" button and with the given
	 * id, language, title and date window.
	 */
	private static String alert(int id, String language, String title, String start, String end)
	{
		return "{\"message_id\":" + id + ",\"show_once\":1,\"language\":\"" + language + "\",\"title\":\"" + title + "\","
				+ "\"message\":\"Double coins this weekend\",\"cancel_button_title\":\"Close\",\"other_button_title\":\"Play\","
				+ "\"other_button_link\":\"https://example.com/event\",\"other_button_link_type\":\"external\","
				+ "\"start_datetime\":\"" + start + "\",\"end_datetime\":\"" + end + "\",\"last_modified_datetime\":\"" + MODIFIED + "\"}";
	}

	/**
	 * Idles the main looper first so that a pending dialog is shown. The result may be null when
	 * no alert appeared.
	 */
	private static AlertDialog shownAlert()
	{
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void startupAlertFromTheServerOpensItsLinkOnceAndResumesTheGame()
	{
		String startup = SdkTestSupport.startupSettingsJson();
		// Drops the final brace of the default startup JSON so that a notification array can be
		// appended inside the same object.
		SdkTestSupport.server().answer(SdkTestSupport.STARTUP_SETTINGS_PATH, 200,
				startup.substring(0, startup.length() - 1) + ",\"notification\":[" + alert(7001, "en", "Weekend event", OPEN, CLOSE) + "]}");
		SdkTestSupport.start();
		SdkTestSupport.runUntil("the startup alert", () -> shownAlert() != null);
		AlertDialog dialog = shownAlert();
		assertEquals("Weekend event", shadowOf(dialog).getTitle().toString());
		// The game stays paused while the alert is on screen.
		assertTrue(bfgManager.isPaused());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("https://example.com/event", opened.getDataString());
		assertFalse(bfgManager.isPaused());
		// The shown id is recorded under its string form.
		assertTrue(bfgUtils.getPasteboardItem("notificationsshown.pb").containsKey("7001"));

		// After clearing earlier dialogs, posting the settings update again shows nothing, because
		// 7001 is show-once and already recorded.
		ShadowAlertDialog.reset();
		NSNotificationCenter.PostNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null), 0);
		assertNull(shownAlert());
	}

	@Test
	public void alertIsChosenByDateWindowAndUserLanguage()
	{
		SdkTestSupport.start();
		Locale english = Locale.getDefault();
		Locale.setDefault(Locale.FRANCE);
		// Alert 1 closed in 2001 and alert 2 opens in 2100, so only id 3 is open, and with a
		// French locale its "fr" version wins over "en".
		String json = "[" + alert(1, "fr", "Over", OPEN, "2001-01-01T00:00:00-0800") + "," + alert(2, "fr", "Coming", CLOSE, CLOSE) + ","
				+ alert(3, "en", "English", OPEN, CLOSE) + "," + alert(3, "fr", "Francais", OPEN, CLOSE) + "]";
		bfgSettings.set("notification", new Gson().fromJson(json, new TypeToken<ArrayList<bfgStartupNotificationParams>>(){}.getType()));
		// An empty shown record keeps earlier shows from excluding any alert.
		bfgUtils.setPasteboardItem("notificationsshown.pb", new Hashtable<String, Object>());

		NSNotificationCenter.PostNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null), 0);

		AlertDialog dialog = shownAlert();
		// The default locale is restored before the checks so that a failing assertion cannot
		// leave French in place for later tests.
		Locale.setDefault(english);
		assertEquals("Francais", shadowOf(dialog).getTitle().toString());
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
