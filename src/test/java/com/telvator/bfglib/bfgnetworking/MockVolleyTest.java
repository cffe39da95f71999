/*
 * Checks request mocking in bfgVolley. A JSON list of request matchers and canned responses is
 * written to a temporary file, and its path is passed as the mock_volley_path override at start.
 * Requests added to the queue are then answered from a matching entry, or else sent to the server.
 * The server's request log shows which requests really went out.
 */
package com.telvator.bfglib.bfgnetworking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.telvator.bfglib.SdkTestSupport;
import com.telvator.bfglib.bfgManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MockVolleyTest
{
	/**
	 * Entries match by method and url pattern, by method and body pattern, or by url alone. The
	 * third entry answers any POST whose body contains "mockMe":true with status 503. The second
	 * entry requires POST, so a GET to that url does not match it.
	 */
	private static final String MOCKS = "["
			+ "{\"request\":{\"method\":\"GET\",\"url\":\".*/mocked/text\"},\"response\":{\"data\":\"mocked text\"}},"
			+ "{\"request\":{\"method\":\"POST\",\"url\":\".*/mocked/post-only\"},\"response\":{\"data\":\"posted\"}},"
			+ "{\"request\":{\"method\":\"POST\",\"body\":\".*\\\"mockMe\\\":true.*\"},\"response\":{\"status\":503,\"data\":\"{}\"}},"
			+ "{\"request\":{\"url\":\".*/mocked/not-json\"},\"response\":{\"data\":\"not json\"}}]";

	private final StandInServer mServer = SdkTestSupport.server();
	/**
	 * Both listeners of every request add to this one list, so successes and errors share it, and
	 * an index tells which answer arrived.
	 */
	private final List<Object> mResults = new CopyOnWriteArrayList<>();

	@Before
	public void startWithTheMockList() throws Exception
	{
		File mocks = File.createTempFile("mocks", ".json");
		// The list is written as UTF-8 so that the file holds exactly the JSON above.
		Files.write(mocks.toPath(), MOCKS.getBytes(StandardCharsets.UTF_8));
		Hashtable<String, Object> overrides = new Hashtable<>();
		overrides.put("mock_volley_path", mocks.getPath());
		SdkTestSupport.start(overrides);
	}

	@Test
	public void requestsMatchingByMethodAndUrlOrByBodyAreAnsweredFromTheList()
	{
		add(new MockableStringRequest(Request.Method.GET, mServer.url() + "/mocked/text", mResults::add, mResults::add));
		// The url matches no entry, but the body matches the mockMe entry, so this POST gets the
		// 503 without reaching the server.
		add(new bfgPostRequest(Request.Method.POST, mServer.url() + "/unmocked/", "{\"mockMe\":true}", mResults::add, mResults::add));
		// This GET fails the POST-only entry, so it goes to the server, whose answer is expected
		// to reach the error listener.
		add(new MockableStringRequest(Request.Method.GET, mServer.url() + "/mocked/post-only", mResults::add, mResults::add));
		SdkTestSupport.runUntil("the request that was not mocked", () -> mResults.size() == 3);

		assertEquals("mocked text", mResults.get(0));
		assertEquals(503, ((VolleyError) mResults.get(1)).networkResponse.statusCode);
		assertTrue(mResults.get(2) instanceof VolleyError);
		// Only the unmatched GET shows in the server's log; both mocked requests are absent.
		assertEquals(1, mServer.requests("/mocked/post-only").size());
		assertEquals(0, mServer.requests("/mocked/text").size());
		assertEquals(0, mServer.requests("/unmocked/").size());
	}

	@Test
	public void aMockedBodyThatDoesNotParseReachesTheErrorListener()
	{
		// The mocked data "not json" cannot be parsed, so both the object request and the array
		// request deliver a ParseError to their error listener.
		add(new MockableJsonObjectRequest(Request.Method.GET, mServer.url() + "/mocked/not-json", null, mResults::add, mResults::add));
		add(new MockableJsonArrayRequest(mServer.url() + "/mocked/not-json", mResults::add, mResults::add));
		SdkTestSupport.runUntil("both answers", () -> mResults.size() == 2);
		assertTrue(mResults.get(0) instanceof ParseError);
		assertTrue(mResults.get(1) instanceof ParseError);
	}

	private static void add(Request<?> request)
	{
		// Every request goes through the shared bfgVolley queue of the started SDK's base context.
		bfgVolley.getInstance(bfgManager.getBaseContext()).addToRequestQueue(request);
	}
}
