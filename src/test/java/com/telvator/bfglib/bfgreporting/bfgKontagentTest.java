/*
 * Checks the custom-event queue held in the bfgKontagent database table and the service that sends
 * it. Each test starts the SDK and empties the table, sets a settings window through window,
 * queues events with logCustomEvent and then runs the intent service directly. Results are read
 * from the test server's requests and from queuedRows.
 */
package com.telvator.bfglib.bfgreporting;

import static com.telvator.bfglib.bfgreporting.bfgEventReporterTest.awaitBody;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.telvator.bfglib.SdkTestSupport;
import com.telvator.bfglib.bfgSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Hashtable;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class bfgKontagentTest
{
	/**
	 * PAST and FUTURE bracket the current time, so a window made from them is open now.
	 */
	private static final String PAST = "2000-01-01T00:00:00+0000";
	private static final String FUTURE = "2100-01-01T00:00:00+0000";

	private final StandInServer mServer = SdkTestSupport.server();

	@Before
	public void startWithAnEmptyQueue()
	{
		SdkTestSupport.start();
		// The table is emptied after start, so the row counts in each test start from zero.
		bfgKontagentDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("bfgKontagent", null, null);
	}

	@Test
	public void aGameCustomEventIsSentToKontagentWhileItsWindowIsOpen() throws Exception
	{
		bfgSettings.set("kontagent", window(PAST, FUTURE));
		// A queued row whose URL is not valid is dropped and does not hold back the rows after it.
		bfgKTCustomEventManager.writeKontagentEventToDatabase("api.kontagent.example/evt");
		assertTrue(bfgGameReporting.sharedInstance().logCustomEvent("ktLevelUp", 2, 7, "progress", null, null, new Hashtable<String, Object>()));
		// Two rows are expected: the invalid URL written above and the custom event just logged.
		assertEquals(2, queuedRows());

		// The service is run twice, and the request checked is the last one sent to the key's
		// path.
		runService();
		runService();
		List<StandInServer.Request> sent = mServer.requests("/api/v1/ktkey/evt/");
		// A dummy scheme and host are added only so that Uri can parse the recorded query string.
		Uri url = Uri.parse("http://host/?" + sent.get(sent.size() - 1).query);
		// The query maps logCustomEvent's arguments: n is the name, v the value 2, l the level 7
		// and st1 the first subtype.
		assertEquals("ktLevelUp", url.getQueryParameter("n"));
		assertEquals("2", url.getQueryParameter("v"));
		assertEquals("7", url.getQueryParameter("l"));
		assertEquals("progress", url.getQueryParameter("st1"));
		assertEquals(0, queuedRows());
		// The same event is also expected on the main telemetry custom endpoint.
		awaitBody("/telemetry/bfgCustom/v1/", "ktLevelUp");
	}

	@Test
	public void theWindowEnablesKontagentAndOnlyAnAnswerDeletesARow()
	{
		// A start in the future, or an end already passed, disables sending; only a window around
		// now enables it.
		bfgSettings.set("kontagent", window(FUTURE, null));
		assertFalse(bfgKontagent.sharedInstance().isEnabled());
		bfgSettings.set("kontagent", window(null, PAST));
		assertFalse(bfgKontagent.sharedInstance().isEnabled());
		bfgSettings.set("kontagent", window(PAST, FUTURE));
		assertTrue(bfgKontagent.sharedInstance().isEnabled());

		// With a 500 answer the row stays queued, while a 400 answer deletes it, so a client error
		// is handled as final.
		mServer.answer("/api/v1/", 500, "{}");
		bfgGameReporting.sharedInstance().logCustomEvent("ktRetried", null, null, null, null, null, new Hashtable<String, Object>());
		runService();
		assertEquals(1, queuedRows());
		mServer.answer("/api/v1/", 400, "{}");
		runService();
		assertEquals(0, queuedRows());
	}

	/**
	 * Builds the settings with the key ktkey. A null start or end leaves that bound out of the
	 * settings altogether.
	 */
	private static Hashtable<String, Object> window(String start, String end)
	{
		Hashtable<String, Object> settings = new Hashtable<>();
		settings.put("api_key1", "ktkey");
		if (start != null)
		{
			settings.put("start_datetime", start);
		}
		if (end != null)
		{
			settings.put("end_datetime", end);
		}
		return settings;
	}

	private static long queuedRows()
	{
		return DatabaseUtils.queryNumEntries(bfgKontagentDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase(), "bfgKontagent");
	}

	private static void runService()
	{
		// Builds the intent service and handles one empty intent synchronously, so each call is
		// one pass over the queue.
		Robolectric.buildIntentService(bfgKTCustomEventManager.class, new Intent()).create().handleIntent();
	}
}
