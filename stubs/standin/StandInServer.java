/*
 * A plain stand-in for the SDK vendor's servers (startup settings, time, events, consent, accounts,
 * ...), which are not rebuilt. It is a local HTTP server on 127.0.0.1 with a port chosen at start;
 * the SDK reaches it through its server settings. Each endpoint answers what it was given or what
 * its handler works out from the request; every request is recorded and logged. By itself it serves
 * what the SDK sends on its own and on a game's ordinary calls: events, device info, consent
 * reports and Kontagent events are accepted, no consent policy is published, and game tokens, the
 * purchase health check and the account server answer from the request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class StandInServer
{
	/** One request as the server received it. */
	public static final class Request
	{
		public final String method;
		public final String path;
		public final String query;
		public final Map<String, String> headers;
		public final String body;

		Request(String method, String path, String query, Map<String, String> headers, String body)
		{
			this.method = method;
			this.path = path;
			this.query = query;
			this.headers = headers;
			this.body = body;
		}

		public String header(String name)
		{
			return headers.get(name.toLowerCase());
		}
	}

	/** What an endpoint sends back. */
	public static final class Answer
	{
		public final int status;
		public final Map<String, String> headers = new HashMap<>();
		public final byte[] body;

		public Answer(int status, String body)
		{
			this(status, body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
		}

		public Answer(int status, byte[] body)
		{
			this.status = status;
			this.body = body;
		}

		public Answer header(String name, String value)
		{
			headers.put(name, value);
			return this;
		}
	}

	public interface Endpoint
	{
		Answer handle(Request request) throws IOException;
	}

	private final HttpServer mServer;
	private final TreeMap<String, Endpoint> mEndpoints = new TreeMap<>();
	private final List<Request> mRequests = new ArrayList<>();

	private StandInServer() throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this::serve);
	}

	/** Starts a server on 127.0.0.1 with a free port. */
	public static StandInServer start() throws IOException
	{
		StandInServer server = new StandInServer();
		String ok = "{\"result\":\"ok\"}";
		server.answer("/telemetry/", 200, ok).answer("/deviceinfo/", 200, ok).answer("/consent-reporting/", 200, ok)
				.answer("/api/v1/", 200, "").answer("/consent-service/", 200, "[]")
				.handle(GameTokens.PATH, new GameTokens()).handle("/serviceCheck/v1/", new ServiceCheck());
		SusiAccounts.mount(server);
		server.mServer.start();
		return server;
	}

	/** http://127.0.0.1:port, with no trailing slash. */
	public String url()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** Every request whose path starts with pathPrefix is answered by endpoint; the longest prefix wins. */
	public synchronized StandInServer handle(String pathPrefix, Endpoint endpoint)
	{
		mEndpoints.put(pathPrefix, endpoint);
		return this;
	}

	/** Every request whose path starts with pathPrefix is answered with status and body (JSON). */
	public StandInServer answer(String pathPrefix, final int status, final String body)
	{
		return handle(pathPrefix, request -> new Answer(status, body).header("Content-Type", "application/json"));
	}

	/** The requests received so far whose path starts with pathPrefix, oldest first. */
	public synchronized List<Request> requests(String pathPrefix)
	{
		List<Request> found = new ArrayList<>();
		for (Request request : mRequests) {
			if (request.path.startsWith(pathPrefix)) {
				found.add(request);
			}
		}
		return found;
	}

	public void stop()
	{
		mServer.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException
	{
		Map<String, String> headers = new HashMap<>();
		for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
			headers.put(header.getKey().toLowerCase(), String.join(",", header.getValue()));
		}
		Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
				exchange.getRequestURI().getRawQuery(), headers, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		Endpoint endpoint = null;
		synchronized (this) {
			mRequests.add(request);
			for (Map.Entry<String, Endpoint> entry : mEndpoints.descendingMap().entrySet()) {
				if (request.path.startsWith(entry.getKey())) {
					endpoint = entry.getValue();
					break;
				}
			}
		}
		Answer answer;
		try {
			answer = endpoint == null ? new Answer(404, "") : endpoint.handle(request);
		} catch (RuntimeException e) {
			answer = new Answer(500, String.valueOf(e));
		}
		System.out.println("[stand-in server] " + request.method + " " + request.path
				+ (request.query == null ? "" : "?" + request.query) + " -> " + answer.status);
		for (Map.Entry<String, String> header : answer.headers.entrySet()) {
			exchange.getResponseHeaders().set(header.getKey(), header.getValue());
		}
		boolean noBody = "HEAD".equals(request.method) || answer.body.length == 0;
		exchange.sendResponseHeaders(answer.status, noBody ? -1 : answer.body.length);
		if (!noBody) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer.body);
			}
		}
		exchange.close();
	}
}
