/*
 * Checks the rules that report day events to AttributionService by moving the first-launch time in
 * the rules database back and then starting sessions. Setup clears the static database and rule
 * engine by reflection, so each test begins as on a first launch, waits until the rule engine
 * exists and then runs one session itself. Each test counts an event before and after its
 * sessions, so reports made during setup don't affect the checks.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.util.ReflectionHelpers.getStaticField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.app.Activity;

import com.telvator.bfglib.SdkTestSupport;
import com.telvator.bfglib.bfgTimeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;

import standin.AttributionService;

@RunWith(RobolectricTestRunner.class)
public class bfgUAReportingTest
{
	/**
	 * One hour in milliseconds: 24 hours back puts the first launch one day earlier, and 121 hours
	 * back puts it five days and one hour earlier.
	 */
	private static final long HOUR_MS = 60 * 60 * 1000;

	private Activity mGame;
	private bfgUAReportingDatabase mDatabase;

	/**
	 * Starts the game with a new rules database, as on a first launch, and waits until its first
	 * session has run the rules.
	 */
	@Before
	public void startOnTheFirstDay()
	{
		// Both statics are nulled so the next start has to build them again instead of keeping
		// those of an earlier test.
		setStaticField(bfgUAReporting.class, "sDatabase", null);
		setStaticField(bfgUAReporting.class, "sRuleEngine", null);
		Hashtable<String, Object> hasOffers = new Hashtable<>();
		hasOffers.put("start_datetime", "2000-01-01T00:00:00+0000");
		Hashtable<String, Object> overrides = new Hashtable<>();
		overrides.put("hasoffers", hasOffers);
		mGame = SdkTestSupport.start(overrides).get();
		// sessionStarted is called only once the rule engine exists, and the first session is what
		// sets it.
		SdkTestSupport.runUntil("the first session", () -> getStaticField(bfgUAReporting.class, "sRuleEngine") != null);
		bfgUAReporting.sessionStarted(mGame);
		mDatabase = new bfgUAReportingDatabase(mGame);
	}

	@Test
	public void aSessionOnTheSecondDayReportsD1Once()
	{
		int before = reported("D1");
		// With the first launch 24 hours before now, the next session falls on the second day.
		mDatabase.setFirstLaunchDtm(bfgTimeManager.adjustedNowMs() - 24 * HOUR_MS);
		bfgUAReporting.sessionStarted(mGame);
		assertEquals(before + 1, reported("D1"));
		// A second session on the same day must leave the D1 count unchanged.
		bfgUAReporting.sessionStarted(mGame);
		assertEquals(before + 1, reported("D1"));
	}

	@Test
	public void aRulePastItsExpiryIsDisabledAndNotReported()
	{
		int before = reported("D3");
		mDatabase.setFirstLaunchDtm(bfgTimeManager.adjustedNowMs() - 121 * HOUR_MS);
		mDatabase.insertSpecificSessionDay(4);
		bfgUAReporting.sessionStarted(mGame);
		assertEquals(before, reported("D3"));
		for (bfgUAReportingRule rule : mDatabase.getRules().getRules())
		{
			// The tune event name is the failure message, so a failing check names the rule that
			// is still enabled.
			assertFalse(rule.getTuneEvent(), rule.isEnabled());
		}
	}

	private static int reported(String eventName)
	{
		// Counts every recorded event with this name, including those reported during setup.
		return (int) AttributionService.events().stream().filter(event -> event.name.equals(eventName)).count();
	}
}
