// Stand-in for the live-results server that the 301 screen sends to, which can't be had here: a
// plain HTTP listener on 127.0.0.1, for the test class path only. Start() points the standard
// http.proxyHost/http.proxyPort settings at it, so the code's URLs stay as they are; it records
// each request's line and headers and answers 200. Stop() closes the listener (a send then
// fails); Start() again listens on the same port; Close() also restores the proxy settings.
// A plain socket rather than the JDK's HttpServer, which refuses the '<' '>' in the code's URLs.
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LiveResultsServer {
	/** One request as received: its request line (with the absolute URL a proxy gets) and headers. */
	public static class Request {
		public final String line;
		public final Map<String, String> headers = new LinkedHashMap<String, String>();

		Request(String line) {
			this.line = line;
		}
	}

	public final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());

	private volatile ServerSocket socket;
	private int port;
	private String oldHost, oldPort;
	private boolean proxied;

	public synchronized void Start() throws Exception {
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		port = s.getLocalPort();
		socket = s;
		if (!proxied) {
			proxied = true;
			oldHost = System.getProperty("http.proxyHost");
			oldPort = System.getProperty("http.proxyPort");
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + port);
		}
		Thread t = new Thread("LiveResultsServer") {
			public void run() {
				while (!s.isClosed()) {
					try (Socket c = s.accept()) {
						answer(c);
					} catch (Exception e) {
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public synchronized void Stop() throws Exception {
		if (socket != null) socket.close();
	}

	public synchronized void Close() throws Exception {
		Stop();
		if (proxied) {
			restore("http.proxyHost", oldHost);
			restore("http.proxyPort", oldPort);
			proxied = false;
		}
	}

	private static void restore(String key, String value) {
		if (value == null) System.clearProperty(key);
		else System.setProperty(key, value);
	}

	private void answer(Socket c) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
		Request r = new Request(in.readLine());
		if (r.line == null) return;
		for (String h = in.readLine(); h != null && h.length() > 0; h = in.readLine()) {
			int i = h.indexOf(':');
			if (i > 0) r.headers.put(h.substring(0, i).trim(), h.substring(i + 1).trim());
		}
		received.add(r);
		OutputStream out = c.getOutputStream();
		out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}
}
