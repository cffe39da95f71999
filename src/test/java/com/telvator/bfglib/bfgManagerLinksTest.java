package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class bfgManagerLinksTest
{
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
		assertEquals("https://example.com/a?b=c", bfgManager.transformDeepLinkToRetailLink(Uri.parse("https://example.com/a?b=c")));
	}
}
