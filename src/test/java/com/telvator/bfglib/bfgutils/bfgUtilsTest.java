/*
 * Tests the utility helpers: the device id derived from the advertising id, URL keyword templates,
 * text splitting and parsing, pasteboard tables, resource lookups, alert dialogs and bfgAssert
 * logging. Tests that need settings, resources or an activity call SdkTestSupport.start first, and
 * the pure text and assert tests run without it.
 */
package com.telvator.bfglib.bfgutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.telvator.bfglib.R;
import com.telvator.bfglib.SdkTestSupport;
import com.telvator.bfglib.example.ExampleGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class bfgUtilsTest
{
	@Test
	public void advertisingIdsGiveTheDeviceIdOnceFetched() throws Exception
	{
		SdkTestSupport.start();
		SdkTestSupport.runUntil("the advertising id", () -> bfgUtils.googleAid() != null);
		// bfgUDID is the SHA-1 of the Google advertising id as hex, so it is 160 bits written as
		// 40 lowercase hex digits.
		assertEquals(bfgUtils.sha1StringAsHex(bfgUtils.googleAid()), bfgUtils.bfgUDID());
		assertTrue(bfgUtils.bfgUDID().matches("[0-9a-f]{40}"));
		assertFalse(bfgUtils.googleOptedOutOfAds());
	}

	@Test
	public void urlTemplatesAreFilledFromSettingsAndTheApp()
	{
		SdkTestSupport.start();
		String template = "VAR_SERVER/settings/VAR_LANGUAGE/VAR_BUNDLE_ID/VAR_APP_VERSION/VAR_APP_STORE";
		// VAR_SERVER takes the server URL found under the setting key given, while the next call
		// shows that a key with no setting falls back to the default passed in.
		assertEquals(SdkTestSupport.server().url() + "/settings/en/com.telvator.bfglib/" + bfgUtils.getAppVersionCode() + "/google",
				bfgUtils.standardizeGetURL("mts_serverdomain", "https://default.example", template));
		assertEquals("https://default.example/x", bfgUtils.standardizeGetURL("unset_serverdomain", "https://default.example", "VAR_SERVER/x"));
		// The inner call is given the game id and the outer call the ui type fs, and together the
		// two fill all three keywords.
		assertEquals("u=" + bfgUtils.bfgUDID() + "&g=game&ui=fs",
				bfgUtils.replace_U1LINK_Keywords(bfgUtils.replaceURLKeywords(null, "game", "u=VAR_UDID&g=VAR_GAME_ID&ui=VAR_UI_TYPE", null), "fs"));
	}

	@Test
	public void textIsSplitAndParsedLiterally()
	{
		// An empty piece between two separators is kept, so four parts come back.
		assertArrayEquals(new String[] {"event", "a", "", "b"}, bfgTextUtils.split("event|a||b", "|"));
		// The leading # is accepted, and six hex digits come back with an FF alpha byte added on
		// top.
		assertEquals(0xFFFF0000, bfgTextUtils.hexToInt("#FF0000", 0));
		// Without the #, the default passed in, 3, is returned.
		assertEquals(3, bfgTextUtils.hexToInt("FF0000", 3));
		// parseInt does not accept a decimal, so 1.5 gives the default -1.
		assertEquals(-1, bfgTextUtils.parseInt("1.5", -1));
	}

	@Test
	public void tablesAndResourcesAreReadBack()
	{
		SdkTestSupport.start();
		Hashtable<String, Object> item = new Hashtable<>();
		item.put("7", new Hashtable<>(java.util.Collections.singletonMap("shown", "2020-01-01T00:00:00+0000")));
		bfgUtils.setPasteboardItem("shown", item);
		assertEquals(item, bfgUtils.getPasteboardItem("shown"));
		// An unknown key gives an empty table rather than null.
		assertTrue(bfgUtils.getPasteboardItem("never_set").isEmpty());

		assertEquals("google", bfgUtils.getJSONObjectFromRes("bfg_first_launch_settings").get("app_store"));
		// A missing resource gives null for JSON but an empty string for text, as the checks below
		// show.
		assertNull(bfgUtils.getJSONObjectFromRes("no_such_file"));
		assertEquals("OK", bfgUtils.getStringFromRes("ok"));
		assertEquals("", bfgUtils.getStringFromRes("no_such_string"));
	}

	@Test
	public void alertsShowTheirTextAtTheFixedSizeAndCallBack()
	{
		ExampleGameActivity game = SdkTestSupport.start().get();
		final boolean[] clicked = {false};
		bfgAlertUtils.showGenericErrorAlert(null, (dialog, which) -> clicked[0] = true);
		// Idling the main looper lets the posted alert show before it is read back.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.generic_error_dialogue), shadowOf(alert).getMessage());
		// Clicking the positive button must reach the listener passed to showGenericErrorAlert.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(clicked[0]);

		AlertDialog fixed = new AlertDialog.Builder(game).setMessage("Fixed").create();
		bfgAlertUtils.showWithFixedSizeText(game, fixed);
		TextView message = fixed.findViewById(android.R.id.message);
		// The expected size is the medium_text_size integer times the screen density, that is, the
		// value read as dp and turned into pixels.
		assertEquals(game.getResources().getInteger(R.integer.medium_text_size) * game.getResources().getDisplayMetrics().density, message.getTextSize(), 0.01);
	}

	@Test
	public void failedAssertionsAreLoggedNotThrown()
	{
		assertFalse(bfgAssert.isNotNull(null, "a null value"));
		// bfgAssert returns false and logs the message under its tag instead of throwing.
		assertEquals("a null value", ShadowLog.getLogsForTag("bfgAssert").get(0).msg);
	}
}
