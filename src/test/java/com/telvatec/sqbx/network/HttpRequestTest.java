/*
 * Tests HttpRequest against a JDK HttpServer on loopback that records each incoming request in
 * requests and answers with the next entry queued in answers. Each test queues the answers in the
 * order the client will ask for them. A nonce fetch comes first whenever HttpRequest holds no
 * nonce, followed by the call itself. send attaches a recording callback and idles the Robolectric
 * main looper until a final callback arrives. Set-up points serviceURL at the server, stores the
 * clerk's credentials, clears the static nonce and sets the auth token, so every test starts with
 * no nonce.
 */
package com.telvatec.sqbx.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.telvatec.receive.main.Login;
import com.telvatec.receive.main.MainActivity;
import com.telvatec.sqbx.utilities.SecureStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import standin.keystore.AndroidKeyStoreProvider;

/** The HTTP client's envelope, nonce, retries and error codes, against a server that answers as scripted. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
	private HttpServer server;
	private Context app;
	/** Answers to give in turn: status, content type, body, and optionally the length header. */
	private final List<String[]> answers = Collections.synchronizedList(new ArrayList<>());
	/** What each request brought: "request" (method and URI), "body", "Credentials" and "user" (other headers). */
	private final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());

	@Before
	public void scriptedServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when serviceURL is built.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The single "/" context catches every path, so both the nonce fetch and the service call
		// reach this handler.
		server.createContext("/", exchange -> {
			Map<String, String> seen = new HashMap<>();
			seen.put("request", exchange.getRequestMethod() + " " + exchange.getRequestURI());
			seen.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			seen.put("Credentials", exchange.getRequestHeaders().getFirst("Credentials"));
			// A missing header shows up as "null" in this space-joined record.
			seen.put("user", exchange.getRequestHeaders().getFirst("Username") + " " + exchange.getRequestHeaders().getFirst("Customerno")
					+ " " + exchange.getRequestHeaders().getFirst("Auth-Token"));
			requests.add(seen);
			// remove(0) hands out answers strictly in queue order, one per request.
			String[] answer = answers.remove(0);
			byte[] out = answer[2].getBytes(StandardCharsets.UTF_8);
			// A null content type sends no Content-Type header at all.
			if (answer[1] != null) {
				exchange.getResponseHeaders().set("Content-Type", answer[1]);
			}
			// A fourth entry gives the length header: 0 sends the body in chunks, -1 sends none.
			exchange.sendResponseHeaders(Integer.parseInt(answer[0]), answer.length > 3 ? Long.parseLong(answer[3]) : out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
		app = RuntimeEnvironment.getApplication();
		// The keystore provider must be installed before the SecureStorage calls below, which keep
		// the username and password with it.
		AndroidKeyStoreProvider.install();
		MainActivity.initPaths(app);
		app.getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE).edit().putInt("customerId", 1001)
				.putString("serviceURL", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/services/sqbx.php").commit();
		SecureStorage.storeSecret(app, "username", "clerk");
		SecureStorage.storeSecret(app, "password", "clerk1");
		// The nonce is static state inside HttpRequest, so without this it would carry over from
		// an earlier test.
		HttpRequest.clearNonce();
		HttpRequest.setAuthToken("token-1");
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Wraps body in a success envelope that carries the nonce the client should use next.
	 */
	private void reply(String nonce, String body) {
		answers.add(new String[] {"200", "application/json", "{\"status\":200,\"success\":true,\"error\":\"\",\"nonce\":\"" + nonce + "\",\"body\":" + body + "}"});
	}

	/**
	 * Lower-case hex, two digits per byte, giving 40 characters; this matches the Credentials
	 * header.
	 */
	private static String sha1(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** Sends the request and runs the main looper until its callback ends; returns what the callback was told. */
	private static List<String> send(HttpRequest request, boolean retry) throws InterruptedException {
		List<String> told = Collections.synchronizedList(new ArrayList<>());
		request.setCallback(new HttpRequest.DefaultCallback() {
			@Override
			public void onSuccess(Object body, int code) {
				told.add("success " + code + " " + body);
			}

			@Override
			public void onError(String error, int code) {
				told.add("error " + code + " " + error);
			}

			@Override
			public boolean onRetry(int code, int attempt) {
				told.add("retry " + code + " " + attempt);
				return retry;
			}
		});
		request.send();
		// Retry entries are always followed by more callbacks, so the loop ends only on a success
		// or an error. Each turn advances 500 ms of looper time and sleeps 10 ms of real time,
		// within a 60 s real deadline.
		for (long end = System.currentTimeMillis() + 60000; told.isEmpty() || told.get(told.size() - 1).startsWith("retry"); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		return told;
	}

	@Test
	public void fetchesANonceFirstAndSendsTheFormWithItsCredentialsThenReadsTheEnvelope() throws Exception {
		// n1 answers the nonce fetch, and n2 comes back with the login reply.
		reply("n1", "{}");
		reply("n2", "{\"authToken\":\"t2\"}");
		HttpRequest login = new HttpRequest(app, "POST", "/credentials/authenticate");
		login.putEncodedParam("deviceCode", "AB 12&3");
		login.putEncodedParam("clientVersion", "4.4.9");
		assertEquals("[success 200 {\"authToken\":\"t2\"}]", send(login, true).toString());
		assertTrue(requests.get(0).get("request").startsWith("GET /services/rest/handheld/credentials/nonce"));
		Map<String, String> sent = requests.get(1);
		assertEquals("POST /services/rest/handheld/credentials/authenticate", sent.get("request"));
		// The pair order is not fixed, so the check compares sets. The space becomes %20 and the &
		// becomes %26.
		assertEquals(new HashSet<>(Arrays.asList("deviceCode=AB%2012%263", "clientVersion=4.4.9")), new HashSet<>(Arrays.asList(sent.get("body").split("&"))));
		// Credentials is sha1(sha1(password) + nonce), signed here with n1.
		assertEquals(sha1(sha1("clerk1") + "n1"), sent.get("Credentials"));
		assertEquals("clerk 1001 token-1", sent.get("user"));
		assertEquals("n2", HttpRequest.getNonce());

		// The next request uses the nonce of the last reply; a refusal inside the envelope is an error.
		answers.add(new String[] {"200", "application/json", "{\"status\":403,\"success\":false,\"error\":\"denied\",\"nonce\":\"n3\",\"body\":{}}"});
		HttpRequest progress = new HttpRequest(app, "GET", "/db/progress");
		progress.putEncodedParam("deviceCode", "AB12");
		assertEquals("[error 403 denied]", send(progress, true).toString());
		assertEquals(3, requests.size());
		// GET parameters go into the query string, which keeps a trailing '&'.
		assertEquals("GET /services/rest/handheld/db/progress?deviceCode=AB12&", requests.get(2).get("request"));
		assertEquals(sha1(sha1("clerk1") + "n2"), requests.get(2).get("Credentials"));
	}

	@Test
	public void retriesServerErrorsFourTimesWithFreshNoncesAndReportsOtherFailuresAtOnce() throws Exception {
		// Four retries each fetch a fresh nonce before failing again, and the fifth 503 is
		// reported. That makes 5 fetches plus 5 calls, 10 requests in all, with the last call
		// signed with n5.
		for (int i = 1; i <= 5; i++) {
			reply("n" + i, "{}");
			answers.add(new String[] {"503", "text/plain", "busy"});
		}
		assertEquals("[retry 503 1, retry 503 2, retry 503 3, retry 503 4, error 503 busy]", send(new HttpRequest(app, "GET", "/db/progress"), true).toString());
		assertEquals(10, requests.size());
		assertEquals(sha1(sha1("clerk1") + "n5"), requests.get(9).get("Credentials"));

		reply("n6", "{}");
		answers.add(new String[] {"500", "text/plain", "down"});
		// With onRetry returning false, the single retry callback is followed at once by the
		// error.
		assertEquals("[retry 500 1, error 500 down]", send(new HttpRequest(app, "GET", "/db/progress"), false).toString());
		reply("n7", "{}");
		answers.add(new String[] {"401", "text/plain", "wrong"});
		assertEquals("[error 401 wrong]", send(new HttpRequest(app, "GET", "/db/progress"), true).toString());
		// The 401 reply leaves the client with an empty nonce.
		assertEquals("", HttpRequest.getNonce());
		reply("n8", "{}");
		answers.add(new String[] {"200", "application/json", "{not json"});
		// A body that does not parse as an envelope is reported with code -1.
		assertTrue(send(new HttpRequest(app, "GET", "/db/progress"), true).toString().startsWith("[error -1 "));

		// A nonce is at hand (n8), so the next request goes straight out, to no server.
		server.stop(0);
		List<String> told = send(new HttpRequest(app, "GET", "/db/progress"), false);
		assertEquals("retry 1000 1", told.get(0));
		assertTrue(told.get(1).startsWith("error 1000 "));
	}

	@Test
	public void readsBodiesWithNoLengthOrTypeAndSignsOnBySsoBeforeTheFirstNonce() throws Exception {
		StringBuilder text = new StringBuilder();
		// 2000 copies of "café " make 10000 characters and 12000 UTF-8 bytes, sent chunked (length
		// 0).
		for (int i = 0; i < 2000; i++) {
			text.append("caf\u00e9 ");
		}
		reply("n1", "{}");
		answers.add(new String[] {"200", "application/json", "{\"status\":200,\"success\":true,\"error\":\"\",\"body\":{\"text\":\"" + text + "\"}}", "0"});
		assertEquals("[success 200 {\"text\":\"" + text + "\"}]", send(new HttpRequest(app, "GET", "/db/progress"), true).toString());
		reply("n2", "{}");
		// A reply with no content type is reported as an error with code 200 and a null message.
		answers.add(new String[] {"200", null, "{}"});
		assertEquals("[error 200 null]", send(new HttpRequest(app, "GET", "/db/progress"), true).toString());
		// That reply was no envelope, so n2 is still the nonce.
		answers.add(new String[] {"403", "text/plain", text.toString(), "0"});
		assertEquals("[error 403 " + text.toString().trim() + "]", send(new HttpRequest(app, "GET", "/db/progress"), true).toString());
		reply("n4", "{}");
		// Length -1 sends no body, so the error text is empty.
		answers.add(new String[] {"404", "text/plain", "", "-1"});
		assertEquals("[error 404 ]", send(new HttpRequest(app, "GET", "/db/progress"), true).toString());

		// A reply with no nonce leaves none; under SSO the next request fetches one and signs with the SSO secret.
		SecureStorage.storeSecret(app, "shpassword", "sso-secret");
		// These Login statics outlive the test, hence the finally block below that resets them.
		Login.ssoServiceUrl = "https://sso.example";
		Login.allowMobileSso = true;
		Login.sessionSecret = "session";
		try {
			HttpRequest.clearNonce();
			reply("n5", "{}");
			// This envelope has no nonce field, so after it the client holds none.
			answers.add(new String[] {"200", "application/json", "{\"status\":200,\"success\":true,\"error\":\"\",\"body\":{}}"});
			send(new HttpRequest(app, "GET", "/db/progress"), true);
			// n6 answers the fetch and n7 the call; the header is sha1("sso-secret" + "n6"), with
			// no inner hash.
			reply("n6", "{}");
			reply("n7", "{}");
			assertEquals("[success 200 {}]", send(new HttpRequest(app, "GET", "/db/progress"), true).toString());
			assertEquals(sha1("sso-secret" + "n6"), requests.get(requests.size() - 1).get("Credentials"));
		}
		finally {
			Login.ssoServiceUrl = "";
			Login.allowMobileSso = false;
			Login.sessionSecret = "";
		}
	}
}
