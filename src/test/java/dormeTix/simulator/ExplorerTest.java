/*
 * Tests Explorer's cookie jar over real HTTP against a small socket server started before each
 * test on a free loopback port. The server answers every request with the Cookie header it
 * received as the body. When the target has a query, it also sends the URL-decoded query back as a
 * Set-Cookie header. Each get uses a fresh utf-8 TextHandler, so the returned text is exactly the
 * cookie string Explorer sent. Other tests feed TextHandler a fake connection to check charset
 * detection, round-trip the jar through bytes and streams, and check that other protocols and
 * methods are refused.
 */
package dormeTix.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Explorer's cookie jar against a local server that echoes the Cookie header it gets; TextHandler's charset. */
public class ExplorerTest {
	/**
	 * Closed in stopServer, which makes accept throw and ends the server thread.
	 */
	private ServerSocket server;
	private String base;

	@Before
	public void startServer() throws IOException {
		// a raw socket server: com.sun.net.httpserver would rename Set-Cookie to Set-cookie
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		base = "http://127.0.0.1:" + server.getLocalPort();
		new Thread() {
			public void run() {
				try {
					// The loop only ends when closing the server socket makes accept throw, which
					// the empty catch below swallows.
					while (true) {
						Socket socket = server.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "utf-8"));
						// Only the request target is kept, e.g. "/a/page?sid=42" from "GET
						// /a/page?sid=42 HTTP/1.1".
						String target = in.readLine().split(" ")[1];
						String cookie = "", line;
						// Headers end at the blank line. The last Cookie header wins, and a
						// request without one gets an empty body.
						while ((line = in.readLine()) != null && !line.isEmpty()) {
							if (line.startsWith("Cookie: ")) cookie = line.substring(8);
						}
						int q = target.indexOf('?');
						// For example "?old=1;%20expires=Thu,%2001-Jan-1970%2000:00:01%20GMT"
						// becomes the header "Set-Cookie: old=1; expires=Thu, 01-Jan-1970 00:00:01
						// GMT".
						String set = q < 0 ? "" : "Set-Cookie: " + URLDecoder.decode(target.substring(q + 1), "utf-8") + "\r\n";
						byte[] body = cookie.getBytes("utf-8");
						OutputStream out = socket.getOutputStream();
						// An exact Content-Length plus Connection: close lets the client read the
						// whole body and know the socket ends after it.
						out.write(("HTTP/1.1 200 OK\r\n" + set + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("utf-8"));
						out.write(body);
						socket.close();
					}
				} catch (IOException closed) {
				}
			}
		}.start();
	}

	@After
	public void stopServer() throws IOException {
		server.close();
	}

	/**
	 * Returns the body the server echoed: the Cookie header Explorer sent for that path, or ""
	 * when it sent none.
	 */
	private String get(Explorer exp, String path) throws IOException {
		TextHandler handler = new TextHandler("utf-8", false);
		exp.explore(base + path, "get", null, null, handler);
		return handler.getText();
	}

	@Test
	public void cookieIsSentBackOnThatPathAndExpiredOneIsDropped() throws IOException {
		Explorer exp = new Explorer();
		get(exp, "/a/page?sid=42");
		get(exp, "/a/page?old=1;%20expires=Thu,%2001-Jan-1970%2000:00:01%20GMT");
		// sid=42 was set from /a/page, so it comes back on that path. old=1 carried a 1970 expiry,
		// already past, so it is not sent.
		assertEquals("sid=42", get(exp, "/a/page"));
		// The cookies set from /a/page are not sent for /b/other, so the echo is empty.
		assertEquals("", get(exp, "/b/other"));
		// the standard spaced expiry date is read too
		get(exp, "/c/page?sid=9;%20expires=Thu,%2001%20Jan%202099%2000:00:00%20GMT");
		get(exp, "/c/page?old=1;%20expires=Thu,%2001%20Jan%201970%2000:00:01%20GMT");
		// The same checks as above, but with the spaced date form "01 Jan 2099" and "01 Jan 1970".
		// The future cookie stays and the past one is dropped.
		assertEquals("sid=9", get(exp, "/c/page"));
	}

	@Test
	public void metaCharsetSpacedIsReadAndUnknownFallsBackToTheDefault() throws IOException {
		TextHandler handler = new TextHandler("utf-8", false);
		// The charset in the meta tag has spaces around "=" and after "gbk", and the bytes are
		// GBK-encoded. The handler must therefore read gbk from the markup to decode the CJK
		// character back.
		String html = "<meta http-equiv='Content-Type' content='text/html; charset = gbk '>\u4f60";
		handler.action(page(html.getBytes("gbk")));
		assertEquals("gbk", handler.getCharset());
		assertEquals(html, handler.getText());
		// x-none is expected to be unknown to Java, so the handler keeps its utf-8 default, which
		// matches the utf-8 bytes.
		html = "<meta http-equiv='Content-Type' content='charset=x-none'>\u4f60";
		handler.action(page(html.getBytes("utf-8")));
		assertEquals("utf-8", handler.getCharset());
		assertEquals(html, handler.getText());
	}

	/**
	 * A connection that never touches the network. getInputStream serves the given bytes, and
	 * connect, disconnect and usingProxy do nothing, so TextHandler.action can run without a
	 * server.
	 */
	private static HttpURLConnection page(final byte[] body) throws IOException {
		return new HttpURLConnection(new URL("http://127.0.0.1/")) {
			public InputStream getInputStream() {
				return new ByteArrayInputStream(body);
			}
			public void connect() {
			}
			public void disconnect() {
			}
			public boolean usingProxy() {
				return false;
			}
		};
	}

	@Test
	public void rootCookieGoesEverywhereAndPostSendsBody() throws IOException {
		Explorer exp = new Explorer();
		get(exp, "/login?token=abc;%20path=/");
		TextHandler handler = new TextHandler("utf-8", false);
		// With path=/ the token cookie applies to /any/where as well. The post with body x=1 must
		// still carry it, so the echo is token=abc.
		exp.explore(base + "/any/where", "post", null, "x=1", handler);
		assertEquals("token=abc", handler.getText());
	}

	@Test
	public void cookieJarRoundTripsThroughBytesAndStreams() throws IOException {
		Explorer exp = new Explorer();
		get(exp, "/a/page?sid=7");
		Explorer copy = new Explorer();
		// The saved bytes must carry the jar to a fresh Explorer, which then sends sid=7 for the
		// same path.
		assertTrue(copy.readCookieFromBytes(exp.saveCookieToBytes()));
		assertEquals("sid=7", get(copy, "/a/page"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(exp.saveCookieToStream(out));
		Explorer fromStream = new Explorer();
		assertTrue(fromStream.readCookieFromStream(new java.io.ByteArrayInputStream(out.toByteArray())));
		assertEquals("sid=7", get(fromStream, "/a/page"));
		// Three arbitrary bytes are not a saved jar, so reading them must report false.
		assertEquals(false, new Explorer().readCookieFromBytes(new byte[] { 1, 2, 3 }));
	}

	@Test
	public void unsupportedProtocolAndMethodAreRefused() throws IOException {
		Explorer exp = new Explorer();
		try {
			// The test passes only if each call throws IllegalArgumentException. A normal return
			// reaches the AssertionError, and any other exception escapes the catch.
			exp.explore("ftp://127.0.0.1/x", "get", null, null, null);
			throw new AssertionError("ftp accepted");
		} catch (IllegalArgumentException expected) {
		}
		try {
			exp.explore(base + "/x", "put", null, null, null);
			throw new AssertionError("PUT accepted");
		} catch (IllegalArgumentException expected) {
		}
	}
}
