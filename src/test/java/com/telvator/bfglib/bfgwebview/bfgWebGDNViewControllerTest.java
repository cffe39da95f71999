/*
 * Tests the promo dashboard activity that the SDK opens when dashboard_active is set, with its
 * page served by StandInServer under a path each test chooses. startDashboard sets up the server
 * handlers and the overrides, starts the SDK and waits for the dashboard activity. reportPage
 * calls the page's JavaScript interface directly. The tests cover a dynamic page shown once
 * verified, a static page replaced when the dynamic one verifies, and no page at all, where the
 * dashboard finishes at once and the continue notification is still posted.
 */
package com.telvator.bfglib.bfgwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.telvator.bfglib.Posted;
import com.telvator.bfglib.SdkTestSupport;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgPlacementsInternal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Hashtable;
import java.util.List;

import standin.StandInServer;

/**
 * The promo dashboard as the SDK shows it on the game's first resume, with its pages served by the
 * stand-in server. Robolectric runs no JavaScript, so the tests report the page check as the page
 * script does.
 */
@RunWith(RobolectricTestRunner.class)
public class bfgWebGDNViewControllerTest
{
	/**
	 * The max-age header sent with this page lets it be answered from the cache.
	 */
	private static final String PAGE = "<html><body><div class=\"gdn-webview\"><a id=\"btn-continue\" href=\"bfg://close\">Continue</a>"
			+ "<a id=\"btn-resume\" href=\"bfg://close\">Resume</a></div></body></html>";

	private final StandInServer mServer = SdkTestSupport.server();
	private Posted mMessages;

	/** Starts the SDK with the dashboard's pages under path and returns the dashboard it starts. */
	private bfgWebGDNViewController startDashboard(String path)
	{
		// Both dashboard paths start out answering 404, and the handler for path is set after
		// them, so only the chosen one serves the page.
		mServer.handle("/plc/gdn/", request -> new StandInServer.Answer(404, ""));
		mServer.handle("/plc/gdn/static/", request -> new StandInServer.Answer(404, ""));
		mServer.handle(path, request -> new StandInServer.Answer(200, PAGE).header("Content-Type", "text/html")
				.header("Cache-Control", "max-age=86400"));
		// Posted is set up before the SDK starts, so it records either dashboard notification from
		// the start.
		mMessages = new Posted("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED");
		Hashtable<String, Object> overrides = new Hashtable<>();
		overrides.put("gdn_url", mServer.url() + "/plc/gdn/");
		overrides.put("dashboard_active", 1);
		overrides.put("dashboard_timeout", 0);
		overrides.put("gdprDisabledInDebug", true);
		SdkTestSupport.start(overrides);
		mController = SdkTestSupport.awaitActivity(bfgWebGDNViewController.class);
		return mController.get();
	}

	private ActivityController<bfgWebGDNViewController> mController;

	private static void reportPage(WebView view, boolean valid)
	{
		// Fetches the object the dashboard registered under this interface name and calls it the
		// way the page script would.
		bfgControllerInterfaceForJavaScript page = (bfgControllerInterfaceForJavaScript) shadowOf(view).getJavascriptInterface("bfgWebGDNViewControllerInterface");
		if (valid)
		{
			page.ReportPageValid();
		}
		else
		{
			page.ReportPageInvalid();
		}
	}

	@Test
	public void cachedDashboardShowsItsVerifiedPageAndClosingContinuesAndPreloadsThePages()
	{
		bfgWebGDNViewController dashboard = startDashboard("/plc/gdn/");
		WebView page = dashboard.mWebView;
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(mServer.url() + "/plc/gdn/?"));
		assertTrue(bfgPlacementsInternal.placementsAreSuppressed());
		// onPageFinished is called by hand because Robolectric loads no page, and the dashboard
		// then loads a URL naming gdn-webview.
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("gdn-webview"));

		reportPage(page, true);

		assertEquals(View.VISIBLE, page.getVisibility());
		// Once verified, the page is shown and told sdkReady through a javascript: URL.
		assertEquals("javascript:sdkReady();", shadowOf(page).getLastLoadedUrl());
		// Following CLOSE_URL is taken over by the client and finishes the dashboard.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, bfgWebViewClient.CLOSE_URL));
		assertTrue(dashboard.isFinishing());
		mController.pause().stop().destroy();
		// The continue notification is awaited only after the activity has been destroyed.
		SdkTestSupport.runUntil("the continue message", () -> !mMessages.names().isEmpty());
		assertEquals(List.of("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE"), mMessages.names());
		// Placements are suppressed while the dashboard is up and no longer once it has closed.
		assertFalse(bfgPlacementsInternal.placementsAreSuppressed());

		// sGdnLoader is the web view bfgManagerInternal keeps for preloading the pages.
		WebView preload = ReflectionHelpers.getStaticField(bfgManagerInternal.class, "sGdnLoader");
		String dynamicUrl = shadowOf(preload).getLastLoadedUrl();
		int requests = mServer.requests("/plc/gdn/").size();
		shadowOf(preload).getWebViewClient().onPageFinished(preload, dynamicUrl);
		// Finishing the preload's page leads to two more requests under the gdn path.
		SdkTestSupport.runUntil("the preload", () -> mServer.requests("/plc/gdn/").size() == requests + 2);
		List<StandInServer.Request> staticPages = mServer.requests("/plc/gdn/static/");
		StandInServer.Request staticPage = staticPages.get(staticPages.size() - 1);
		// The last static-page request carries the same query as the dynamic URL, so both pages
		// are preloaded with the same parameters.
		assertEquals(dynamicUrl, mServer.url() + "/plc/gdn/?" + staticPage.query);
	}

	@Test
	public void staticPageShowsUntilTheDynamicPageVerifies()
	{
		bfgWebGDNViewController dashboard = startDashboard("/plc/gdn/static/");
		WebView staticPage = dashboard.mWebView;
		WebView dynamicPage = dashboard.mBackgroundWebView;
		assertTrue(shadowOf(staticPage).getLastLoadedUrl().contains("/plc/gdn/static/?"));

		// An invalid report leaves the dashboard open on the static page.
		reportPage(dynamicPage, false);
		assertFalse(dashboard.isFinishing());
		reportPage(dynamicPage, true);

		// A valid report from the dynamic page hides the static page and shows the dynamic one.
		assertEquals(View.GONE, staticPage.getVisibility());
		assertEquals(View.VISIBLE, dynamicPage.getVisibility());
		mController.pause().stop().destroy();
	}

	@Test
	public void dashboardWithNothingCachedIsNotShown()
	{
		// Neither gdn path has a page, so the dashboard finishes without showing anything.
		bfgWebGDNViewController dashboard = startDashboard("/plc/elsewhere/");

		assertTrue(dashboard.isFinishing());
		mController.pause().stop().destroy();
		SdkTestSupport.runUntil("the continue message", () -> !mMessages.names().isEmpty());
		assertFalse(bfgPlacementsInternal.placementsAreSuppressed());
	}
}
