/*
 * Exercises bfgInterstitialManager against scenarios and images served by mServer. setUp routes
 * the token, scenario, transition and image paths, starts the SDK with its services pointed at the
 * server, and waits for the game token. Each test puts scenario JSON into mScenarios under a
 * placement name, which the scenario handler returns for that placement. It then calls
 * showPlacement or cachePlacement and checks the events in mEvents, the requests the server saw,
 * and the activities or services started. tearDown releases any held image and closes the
 * interstitial.
 */
package com.telvator.bfglib.bfgInterstitials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.Posted;
import com.telvator.bfglib.R;
import com.telvator.bfglib.SdkTestSupport;
import com.telvator.bfglib.bfgPlacements;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgWebBrowser;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/**
 * Interstitials from the game's calls, against scenarios and images served by the stand-in
 * server: a scenario is answered by placement name.
 */
@RunWith(RobolectricTestRunner.class)
public class bfgInterstitialManagerTest
{
	private static final String SCENARIO_PATH = "/plc/scenario/v2/scenario";
	private static final String TRANSITIONS_PATH = "/plc/scenario/v1/transitions/";
	private static final String IMAGES_PATH = "/plc/images/";

	/**
	 * Its request log isn't cleared within a test, so tests count requests before acting and
	 * compare afterwards.
	 */
	private final StandInServer mServer = SdkTestSupport.server();
	/**
	 * Concurrent because the server handler reads it off the test thread.
	 */
	private final Map<String, String> mScenarios = new ConcurrentHashMap<>();
	/**
	 * Image requests for 'slow' paths wait on this until tearDown counts it down or ten seconds
	 * pass.
	 */
	private final CountDownLatch mSlowImages = new CountDownLatch(1);
	/**
	 * Events in arrival order as 'kind placement id' text, e.g. 'shown level_finished s1';
	 * synchronized because callbacks and the test may run on different threads.
	 */
	private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Set by awaitInterstitial so tearDown can destroy the activity.
	 */
	private ActivityController<bfgInterstitialActivity> mInterstitial;

	private final bfgInterstitialManager.PlacementListener mListener = new bfgInterstitialManager.PlacementListener()
	{
		public void onShown(String placement, String scenarioId)
		{
			mEvents.add("shown " + placement + " " + scenarioId);
		}

		public void onClicked(String placement, String channelSourceId)
		{
			mEvents.add("clicked " + placement + " " + channelSourceId);
		}

		public void onError(String placement, Exception exception)
		{
			// Only the exception's message is kept, which the error assertions match.
			mEvents.add("error " + placement + " " + exception.getMessage());
		}

		public void onDismissed(String placement, String channelSourceId)
		{
			mEvents.add("dismissed " + placement + " " + channelSourceId);
		}
	};

	@Before
	public void setUp()
	{
		// setUp waits for this token, and the scenario query must carry it.
		mServer.answer("/plc/gametoken/v1/", 200, "{\"token\":\"tok-1\"}");
		mServer.answer(TRANSITIONS_PATH, 200, "");
		mServer.handle(SCENARIO_PATH, request -> {
			// Picks the placement out of the query; for example,
			// 'gametoken=tok-1&placement=level_finished' gives 'level_finished'.
			String placement = request.query.replaceAll(".*placement=([^&]*).*", "$1");
			return new StandInServer.Answer(200, mScenarios.get(placement)).header("Content-Type", "application/json");
		});
		mServer.handle(IMAGES_PATH, request -> {
			// Holding a slow image lets the show's time limit pass while it loads.
			if (request.path.contains("slow"))
			{
				try
				{
					mSlowImages.await(10, TimeUnit.SECONDS);
				}
				catch (InterruptedException e)
				{
					// An interrupted wait throws rather than serving the image early.
					throw new IllegalStateException(e);
				}
			}
			// The rest of the path names a file under the test resources' /interstitial/ folder.
			try (InputStream image = getClass().getResourceAsStream("/interstitial/" + request.path.substring(IMAGES_PATH.length())))
			{
				return new StandInServer.Answer(200, image.readAllBytes()).header("Content-Type", "image/png");
			}
		});
		Hashtable<String, Object> overrides = new Hashtable<>();
		// Points the scenario, transition and token services at mServer and sets the game id; the
		// transition base has no trailing slash, and requests arrive under TRANSITIONS_PATH plus
		// the transition id.
		overrides.put("bfg_interstitial_service", mServer.url() + SCENARIO_PATH);
		overrides.put("bfg_interstitial_transition_service", mServer.url() + "/plc/scenario/v1/transitions");
		overrides.put(bfgSettings.BFG_SETTING_GAME_SERVICE_IDENTIFIER, "game-1");
		overrides.put("game_token_serverdomain", mServer.url() + "/plc");
		overrides.put("gdprDisabledInDebug", true);
		SdkTestSupport.start(overrides);
		// Shows are only tested once the token is saved, because the scenario request carries it.
		SdkTestSupport.runUntil("the game token", () -> "tok-1".equals(bfgSettings.getString(bfgSettings.BFG_SETTING_GAME_SERVICE_TOKEN, null)));
	}

	@After
	public void tearDown()
	{
		// Releases any held slow image so its server thread doesn't wait out the ten seconds.
		mSlowImages.countDown();
		if (mInterstitial != null)
		{
			mInterstitial.pause().stop().destroy();
		}
		// Suppression belongs to the shared bfgPlacements instance, so it is turned off after
		// every test.
		bfgPlacements.sharedInstance().setSuppressPlacement(false);
	}

	private String image(String name)
	{
		// The query is the number of scenarios already put, e.g. '?0' for the first, so each
		// scenario's images have fresh URLs and must be fetched again.
		return "\"" + mServer.url() + IMAGES_PATH + name + "?" + mScenarios.size() + "\"";
	}

	/** A scenario in French whose image and labels are given in English and French. */
	private String scenario(String id, String... transitions)
	{
		// The English image is missing.png, which has no resource behind it. The French one is
		// used because the scenario's language is fr, and ids containing 'slow' get the held path.
		return "{\"id\":\"" + id + "\",\"language\":\"fr\",\"image\":{\"en\":" + image("missing.png") + ",\"fr\":"
				+ image(id.contains("slow") ? "slow/background.png" : "background.png") + "},\"transitions\":["
				+ String.join(",", transitions) + "]}";
	}

	private static String transition(String id, String type, String fields)
	{
		// Labels are the id in English and 'id (fr)' in French. Tracking sets channelSourceId to
		// 'c-' plus the id, which the clicked and dismissed events report. The fields text is raw
		// JSON beginning with a comma.
		return "{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"label\":{\"en\":\"" + id + "\",\"fr\":\"" + id
				+ " (fr)\"},\"tracking\":{\"clicked\":1,\"channelSourceId\":\"c-" + id + "\"}" + fields + "}";
	}

	private static Intent nextStartedActivity()
	{
		// Each call takes the next queued activity, or null when none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private bfgInterstitialActivity awaitInterstitial(String placement)
	{
		// A null placement skips waiting for a shown event, for shows this test's listener didn't
		// start.
		mInterstitial = SdkTestSupport.awaitActivity(bfgInterstitialActivity.class);
		if (placement != null)
		{
			SdkTestSupport.runUntil("shown", () -> mEvents.stream().anyMatch(e -> e.startsWith("shown " + placement)));
		}
		return mInterstitial.get();
	}

	private static Button control(bfgInterstitialActivity activity, int index)
	{
		// Buttons follow the order of the scenario's transitions array.
		return (Button) ((LinearLayout) activity.findViewById(R.id.interstitial_transitions)).getChildAt(index);
	}

	private void awaitEvent(String event)
	{
		SdkTestSupport.runUntil(event, () -> mEvents.contains(event));
	}

	@Test
	public void showPlacementPresentsTheScenarioInItsLanguageAndPostsTheTappedTransition() throws Exception
	{
		mScenarios.put("level_finished", scenario("s1", transition("t1", "DISMISS", "")));

		bfgInterstitialManager.showPlacement("level_finished", mListener);
		bfgInterstitialActivity activity = awaitInterstitial("level_finished");

		StandInServer.Request request = mServer.requests(SCENARIO_PATH).get(mServer.requests(SCENARIO_PATH).size() - 1);
		// The token comes before the placement in the query.
		assertTrue(request.query, request.query.contains("gametoken=tok-1&placement=level_finished"));
		assertTrue(request.header("Authorization").startsWith("Basic "));
		// The English image is never fetched, so only the scenario's language picks the image.
		assertTrue(mServer.requests(IMAGES_PATH + "missing.png").isEmpty());
		Button close = control(activity, 0);
		assertEquals("t1 (fr)", close.getText().toString());

		close.performClick();

		// One tap on a DISMISS transition gives clicked, then dismissed, both with its channel
		// source id, after shown.
		assertEquals(List.of("shown level_finished s1", "clicked level_finished c-t1", "dismissed level_finished c-t1"), mEvents);
		assertTrue(activity.isFinishing());
		// Other services the SDK starts are skipped until the transition dispatch service is
		// found.
		Intent transition = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!bfgInterstitialManager.TransitionDispatchService.class.getName().equals(transition.getComponent().getClassName()))
		{
			transition = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		}
		// The transition id travels as the intent's data.
		assertEquals("t1", transition.getData().toString());
		Intent dispatched = transition;
		// The dispatch runs off the test thread; the test waits for that thread to end, then
		// checks for a POST to the transition's path.
		Thread dispatch = new Thread(() -> new bfgInterstitialManager.TransitionDispatchService().onHandleIntent(dispatched));
		dispatch.start();
		SdkTestSupport.runUntil("the transition post", () -> !dispatch.isAlive());
		assertEquals("POST", mServer.requests(TRANSITIONS_PATH + "t1").get(0).method);
	}

	@Test
	public void eachTransitionRoutesToItsAction()
	{
		Posted payloads = new Posted(bfgPlacements.BFG_NOTIFICATION_PLACEMENT_PAYLOAD);
		// With notifications off, REPUSH is accepted and opens the app's notification settings.
		shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
		mScenarios.put("game_hint", scenario("s2",
				transition("payload", "PAYLOAD", ",\"payload\":\"reward-1\""),
				transition("overlay", "OVERLAY", ",\"overlay\":" + image("overlay.png")),
				transition("deeplink", "DEEP_LINK", ",\"url\":\"game://level/3\""),
				transition("internal", "INTERNAL_URL", ",\"url\":\"http://127.0.0.1/news\""),
				transition("survey", "SURVEY", ",\"url\":\"http://127.0.0.1/survey\""),
				transition("repush", "REPUSH", ""),
				transition("purchase", "PURCHASE", ",\"productId\":\"gems\""),
				transition("referral", "REFERRAL_URL", ",\"url\":\"http://127.0.0.1/referral\""),
				transition("store", "APP_STORE", ",\"url\":\"market://details?id=game.two\""),
				transition("external", "EXTERNAL_URL", ",\"url\":\"http://127.0.0.1/offer\"")));
		bfgInterstitialManager.showPlacement("game_hint", mListener);
		bfgInterstitialActivity activity = awaitInterstitial("game_hint");

		control(activity, 0).performClick();
		// PAYLOAD posts its payload as a placement notification and then dismisses.
		assertEquals("reward-1", payloads.await(bfgPlacements.BFG_NOTIFICATION_PLACEMENT_PAYLOAD));
		awaitEvent("dismissed game_hint c-payload");

		View overlay = activity.findViewById(R.id.interstitial_overlay);
		control(activity, 1).performClick();
		// OVERLAY shows the overlay image over the interstitial, and tapping the overlay hides it
		// again.
		assertEquals(View.VISIBLE, overlay.getVisibility());
		overlay.performClick();
		assertEquals(View.GONE, overlay.getVisibility());

		control(activity, 2).performClick();
		// A deep link is opened through the intent's data.
		assertEquals("game://level/3", nextStartedActivity().getDataString());

		control(activity, 3).performClick();
		// An internal URL opens in the SDK browser through its startURL extra.
		assertEquals("http://127.0.0.1/news", nextStartedActivity().getStringExtra("startURL"));

		control(activity, 4).performClick();
		Intent survey = nextStartedActivity();
		assertEquals(bfgWebBrowser.class.getName(), survey.getComponent().getClassName());
		// The survey URL gains a BFGUDID parameter, and the survey then dismisses.
		assertTrue(survey.getStringExtra("startURL").contains("BFGUDID="));
		awaitEvent("dismissed game_hint c-survey");

		control(activity, 5).performClick();
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextStartedActivity().getAction());

		control(activity, 6).performClick();
		// PURCHASE dismisses without starting an activity here.
		awaitEvent("dismissed game_hint c-purchase");

		control(activity, 7).performClick();
		assertEquals("http://127.0.0.1/referral", nextStartedActivity().getDataString());
		control(activity, 8).performClick();
		assertEquals("market://details?id=game.two", nextStartedActivity().getDataString());
		control(activity, 9).performClick();
		// The external URL gains a query string before it is opened.
		assertTrue(nextStartedActivity().getDataString().startsWith("http://127.0.0.1/offer?"));
		awaitEvent("dismissed game_hint c-external");

		// A back press dismisses with no channel source id.
		activity.onBackPressed();
		awaitEvent("dismissed game_hint null");
		assertEquals(11, mEvents.stream().filter(e -> e.startsWith("clicked")).count());
	}

	@Test
	public void cachePlacementDownloadsTheScenarioWithoutShowingIt()
	{
		mScenarios.put("options_shown", scenario("s3", transition("t3", "DISMISS", "")));
		// Counted first so only this cache's image fetch is measured.
		int images = mServer.requests(IMAGES_PATH).size();

		bfgInterstitialManager.cachePlacement("options_shown", new bfgInterstitialManager.CacheListener()
		{
			public void onCompletion(String placement, String scenarioId)
			{
				mEvents.add("cached " + placement + " " + scenarioId);
			}

			public void onError(String placement, Exception exception)
			{
				mEvents.add("error " + placement);
			}
		});

		awaitEvent("cached options_shown s3");
		// Caching downloads exactly one image, the French background, and starts no activity.
		assertEquals(images + 1, mServer.requests(IMAGES_PATH).size());
		assertNull(nextStartedActivity());
	}

	@Test
	public void badScenariosFailTheShow()
	{
		mScenarios.put("unknown_action", scenario("s4", transition("t4", "TELEPORT", "")));
		// OVERLAY without an overlay image.
		mScenarios.put("overlay_without_image", scenario("s5", transition("t5", "OVERLAY", "")));
		// No language field, and the image is a plain string rather than a per-language object.
		mScenarios.put("no_language", "{\"id\":\"s6\",\"image\":\"x\",\"transitions\":[]}");
		// Notifications are left on here, so REPUSH is refused.
		mScenarios.put("repush_when_notifications_are_on", scenario("s7", transition("t7", "REPUSH", "")));

		// Each show waits for its own error before the next starts, since a show during another is
		// refused.
		for (String placement : mScenarios.keySet())
		{
			bfgInterstitialManager.showPlacement(placement, mListener);
			SdkTestSupport.runUntil(placement, () -> mEvents.stream().anyMatch(e -> e.startsWith("error " + placement)));
		}

		assertTrue(mEvents.contains("error unknown_action Scenario failed to conform to requirements"));
		assertTrue(mEvents.contains("error overlay_without_image Scenario failed to conform to requirements"));
		assertTrue(mEvents.toString(), mEvents.stream().anyMatch(e -> e.startsWith("error no_language") && e.contains("language")));
		assertTrue(mEvents.toString(), mEvents.stream().anyMatch(e -> e.startsWith("error repush_when_notifications_are_on Ignoring")));
		assertNull(nextStartedActivity());
	}

	@Test
	public void showTimesOutWhileImagesLoadAndRefusesASecondShowMeanwhile()
	{
		mScenarios.put("level_started", scenario("slow", transition("t8", "DISMISS", "")));

		// The second show comes while the first waits on its held image, so it fails naming the
		// first placement; the first then times out after five seconds.
		bfgInterstitialManager.showPlacement("level_started", mListener);
		bfgInterstitialManager.showPlacement("game_completed", mListener);

		awaitEvent("error game_completed Already showing level_started");
		awaitEvent("error level_started Interstitial timed out after 5s");
	}

	@Test
	public void tokenRefreshCancelsAPendingPlacement()
	{
		mScenarios.put("achievement_earned", scenario("s9", transition("t9", "DISMISS", "")));

		bfgInterstitialManager.showPlacement("achievement_earned", mListener);
		// Refreshing the token cancels the show still waiting on its scenario.
		NSNotificationCenter.PostNotification(NSNotification.notificationWithName("BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION", null), 0);

		awaitEvent("error achievement_earned Placement cancelled");
		// The error is the only event; nothing was shown.
		assertEquals(1, mEvents.size());
	}

	@Test
	public void placementLoggedWhileSuppressedIsShownOnceSuppressionLifts()
	{
		mScenarios.put("level_started", scenario("s10", transition("t10", "DISMISS", "")));
		int requests = mServer.requests(SCENARIO_PATH).size();
		bfgPlacements.sharedInstance().setSuppressPlacement(true);

		// Logging a level start fetches a placement scenario, but while suppressed no interstitial
		// is presented.
		bfgGameReporting.sharedInstance().logLevelStart("3");
		SdkTestSupport.runUntil("the deferral", () -> mServer.requests(SCENARIO_PATH).size() > requests
				&& !bfgInterstitialManager.getInstance().isPresenting());
		assertNull(nextStartedActivity());

		// Lifting suppression presents the deferred placement.
		bfgPlacements.sharedInstance().setSuppressPlacement(false);
		// This test gave no listener, so there is no shown event to wait for.
		awaitInterstitial(null).onBackPressed();
		// There are two scenario requests: the one made under suppression and the one made when
		// suppression was lifted.
		assertEquals(requests + 2, mServer.requests(SCENARIO_PATH).size());
	}
}
