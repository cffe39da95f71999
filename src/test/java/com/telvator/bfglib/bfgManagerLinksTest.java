/*
 * Covers link handling in bfgManager and bfgUrlUtils. navigateToURL fills keywords into a link and
 * starts a VIEW activity, and it refuses a link that nothing can open. A referral link is
 * requested from a test server with a device id added, and the store redirect it returns falls
 * back to the web store when no store app is installed. Further tests pin down which host and tag
 * pairs count as referral links and how store deep links map to web store pages.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.telvator.bfglib.bfgutils.bfgUrlUtils;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.example.ExampleGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Collections;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class bfgManagerLinksTest
{
	@Test
	public void aLinkOpensWithItsKeywordsFilled()
	{
		// start returns an activity controller, and get gives the running game activity.
		ExampleGameActivity game = SdkTestSupport.start().get();
		// VAR_UDID becomes the device id from bfgUDID, and VAR_UI_TYPE becomes "no".
		assertTrue(bfgManager.sharedInstance().navigateToURL("https://www.example.com/page?udid=VAR_UDID&ui=VAR_UI_TYPE"));

		Intent opened = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://www.example.com/page?udid=" + bfgUtils.bfgUDID() + "&ui=no", opened.getDataString());

		// A link with no scheme that nothing opens is not followed.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertFalse(bfgManager.sharedInstance().navigateToURL("www.example.com/page"));
	}

	@Test
	public void aReferralLinkIsFollowedWithTheDeviceIdAndItsStoreLinkFallsBackToTheWebStore()
	{
		StandInServer server = SdkTestSupport.server();
		// Any path under /ref/ answers with a redirect to a market deep link.
		server.handle("/ref/", request -> new StandInServer.Answer(302, "").header("Location", "market://details?id=com.example.game"));
		// Pointing the referral server setting at the test server makes its URLs count as referral
		// links.
		ExampleGameActivity game = SdkTestSupport.start(Collections.singletonMap(bfgUrlUtils.BFG_SETTING_REFERRAL_SERVER, server.url())).get();
		// No store app is installed, only a web browser.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ShadowPackageManager packages = shadowOf(game.getPackageManager());
		// Only this browser activity handles https, so the market link cannot be opened directly.
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
		packages.addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("https");
		packages.addIntentFilterForActivity(browser, web);

		assertTrue(bfgManager.sharedInstance().navigateToURL(server.url() + "/ref/game"));
		// The referral request completes asynchronously, so the test waits until an activity start
		// appears.
		SdkTestSupport.runUntil("the store link opened", () -> shadowOf(game).peekNextStartedActivity() != null);

		// The query is exactly one device-id parameter, either google_aid or android_id, with a
		// non-empty value.
		assertTrue(server.requests("/ref/game").get(0).query.matches("(google_aid|android_id)=.+"));
		assertEquals("https://play.google.com/store/apps/details?id=com.example.game", shadowOf(game).getNextStartedActivity().getDataString());
	}

	@Test
	public void referralLinksAreThoseOnTheReferralHostOrWithANavigationTag()
	{
		SdkTestSupport.start(Collections.singletonMap(bfgUrlUtils.BFG_SETTING_REFERRAL_SERVER, "https://links.example.org"));
		// A host matching the referral server is enough on its own. A navigation tag makes any
		// host count, but neither works without a host.
		assertTrue(bfgUrlUtils.isReferralUrl("links.example.org", null));
		assertTrue(bfgUrlUtils.isReferralUrl("www.example.com", "menu"));
		assertTrue(!bfgUrlUtils.isReferralUrl("www.example.com", null));
		assertTrue(!bfgUrlUtils.isReferralUrl(null, "menu"));
	}

	@Test
	public void storeDeepLinksBecomeTheirWebStorePages()
	{
		assertEquals("https://play.google.com/store/apps/details?id=com.example.game",
				bfgManager.transformDeepLinkToRetailLink(Uri.parse("market://details?id=com.example.game")));
		assertEquals("https://play.google.com/store/apps/collection/featured",
				bfgManager.transformDeepLinkToRetailLink(Uri.parse("market://apps/collection/featured")));
		assertEquals("https://play.google.com/store/search?q=puzzle",
				bfgManager.transformDeepLinkToRetailLink(Uri.parse("market://search?q=puzzle")));
		assertEquals("https://www.amazon.com/gp/mas/dl/android?p=com.example.game",
				bfgManager.transformDeepLinkToRetailLink(Uri.parse("amzn://apps/android?p=com.example.game")));
		// A link that is already on the web comes back unchanged.
		assertEquals("https://example.com/a?b=c", bfgManager.transformDeepLinkToRetailLink(Uri.parse("https://example.com/a?b=c")));
	}
}
