/*
 * Drives VGHttpRequestJava against a local HttpServer that has three paths: /echo, /missing and
 * /slow. Each test builds a request through request(), which stores it in the game's
 * HttpRequestMap and sets its URL and verb. process() then starts it and polls isReady, because
 * the answer arrives on another thread. The two futures pace /slow: the handler completes
 * slowEntered once it is reached, then blocks on slowReleased until the test or tearDown completes
 * it.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VGHttpRequestJavaTest
{
	/**
	 * Completed by the /slow handler once a request has reached it, so the test acts while that
	 * request is surely under way.
	 */
	private final CompletableFuture<Void> slowEntered = new CompletableFuture<Void>();
	/**
	 * Holds the /slow handler; completed after Dispose in the test and again in tearDown, where a
	 * second completion has no effect.
	 */
	private final CompletableFuture<Void> slowReleased = new CompletableFuture<Void>();
	private HttpServer server;
	private String base;
	private VGHTTP http;

	@Before
	public void setUp() throws IOException
	{
		// Port 0 lets the system choose a free loopback port; the backlog 0 asks for the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers the verb and the body it received, and echoes the Probe header as Echo.
		server.createContext("/echo", exchange ->
		{
			String probe = exchange.getRequestHeaders().getFirst("Probe");
			if (probe != null)
			{
				exchange.getResponseHeaders().add("Echo", probe);
			}
			answer(exchange, 200, exchange.getRequestMethod() + ":" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		});
		server.createContext("/missing", exchange -> answer(exchange, 404, "no such page"));
		server.createContext("/slow", exchange ->
		{
			slowEntered.complete(null);
			// Blocks the server's handler thread, with no answer sent, until slowReleased
			// completes.
			slowReleased.join();
			answer(exchange, 200, "late");
		});
		server.start();
		// Built from the port actually bound, so every test URL reaches this server.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		http = Game.start().VGImpl.http;
	}

	@After
	public void tearDown()
	{
		// Frees a /slow handler that is still parked in join, so it can answer and return.
		slowReleased.complete(null);
		server.stop(0);
	}

	private static void answer(HttpExchange exchange, int code, String text) throws IOException
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/plain");
		// Giving the exact byte count sends a fixed-length body; "GET:" is 4 bytes, which
		// getReadsTheAnswer reads back through GetContentLength.
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private VGHttpRequestJava request(int index, String url, String verb)
	{
		// Stored in HttpRequestMap under the same index it was built with, before any setter runs.
		VGHttpRequestJava request = new VGHttpRequestJava(index, http);
		http.HttpRequestMap.put(index, request);
		request.SetURL(url);
		request.SetVerb(verb);
		return request;
	}

	private static void process(VGHttpRequestJava request) throws InterruptedException
	{
		// ProcessRequest only reports whether the request started; the outcome is read once
		// isReady turns true.
		assertTrue(request.ProcessRequest());
		Game.waitFor(() -> request.isReady);
	}

	@Test
	public void getReadsTheAnswer() throws InterruptedException
	{
		VGHttpRequestJava request = request(1, base + "/echo?level=3&mode=hard", "GET");
		request.SetHeader("Probe", "hello");
		process(request);

		assertTrue(request.success);
		assertEquals(200, request.GetResponseCode());
		// GET carries no body, so the handler answers the verb, a colon and nothing after it.
		assertEquals("GET:", request.GetContentAsString());
		assertEquals("hello", request.GetHeader("Echo"));
		assertTrue(Arrays.asList(request.GetHeaders()).contains("Echo"));
		assertEquals("text/plain", request.GetContentType());
		assertEquals(4, request.GetContentLength());
		assertEquals(base + "/echo?level=3&mode=hard", request.GetURL());
		assertEquals("hard", request.GetURLParameter("mode"));
	}

	@Test
	public void getReadsTheErrorBody() throws InterruptedException
	{
		VGHttpRequestJava request = request(1, base + "/missing", "GET");
		process(request);

		// success holds for a 404 as well: the server answered, and the status and error body are
		// read as for a 200.
		assertTrue(request.success);
		assertEquals(404, request.GetResponseCode());
		assertEquals("no such page", request.GetContentAsString());
	}

	@Test
	public void postSendsTheBody() throws InterruptedException
	{
		VGHttpRequestJava text = request(1, base + "/echo", "POST");
		text.SetContentAsString("score=10");
		VGHttpRequestJava bytes = request(2, base + "/echo", "POST");
		// Sent as raw bytes, while the other request goes through SetContentAsString, so both
		// content setters are covered.
		bytes.SetContent(new byte[] {'o', 'k'});
		process(text);
		process(bytes);

		assertTrue(text.success);
		assertEquals("POST:score=10", text.GetContentAsString());
		assertArrayEquals("POST:ok".getBytes(StandardCharsets.UTF_8), bytes.GetContent());
	}

	@Test
	public void putSendsTheBodyAndContentMaySetBeforeTheURL() throws InterruptedException
	{
		VGHttpRequestJava put = request(1, base + "/echo", "PUT");
		put.SetContentAsString("level=4");
		process(put);
		assertEquals("PUT:level=4", put.GetContentAsString());

		// Built by hand rather than through request(), so that the content can be set before the
		// URL and the verb.
		VGHttpRequestJava early = new VGHttpRequestJava(2, http);
		http.HttpRequestMap.put(2, early);
		early.SetContent(new byte[] {'o', 'k'});
		early.SetURL(base + "/echo");
		early.SetVerb("POST");
		process(early);
		assertEquals("POST:ok", early.GetContentAsString());
	}

	@Test
	public void failsWhereNothingListens() throws IOException, InterruptedException
	{
		int port;
		// Binds a free port and closes it when the block ends, so the request later finds nothing
		// listening there.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			port = socket.getLocalPort();
		}
		VGHttpRequestJava request = request(1, "http://127.0.0.1:" + port + "/echo", "GET");
		process(request);

		assertFalse(request.success);
	}

	@Test
	public void disposeStopsARequestUnderWay() throws Exception
	{
		VGHttpRequestJava request = request(1, base + "/slow", "GET");
		assertTrue(request.ProcessRequest());
		// Waits up to 10 seconds for the handler, so Dispose meets a request that is surely in
		// flight.
		slowEntered.get(10, TimeUnit.SECONDS);
		request.Dispose();
		// The server answers only after Dispose, yet the request must still end with no success
		// and null content.
		slowReleased.complete(null);
		Game.waitFor(() -> request.isReady);

		assertFalse(request.success);
		assertNull(request.GetContentAsString());
	}
}
