/*
 * A plain stand-in for the ad server, which cannot be reached here; not the real service.
 * It answers the SDK's requests from a JSON file of ads, prints each request and keeps them
 * for a test in the same JVM. The SDK reaches it through Java's http(s).proxyHost/proxyPort,
 * so the addresses in the SDK stay as written: it answers by the request's path alone. It tunnels
 * https (CONNECT) to its own TLS end, on a key pair that keytool makes at each start and that only
 * its clients trust.
 */
package com.solvelia.adserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StandInAdServer implements HttpHandler {

	/** One request as it came. */
	public static class Request {
		public final String method;
		public final String path;
		public final Headers headers;
		public final String body;
		/** Whether it came over TLS. */
		public final boolean tls;

		Request(String method, String path, Headers headers, String body, boolean tls) {
			this.method = method;
			this.path = path;
			this.headers = headers;
			this.body = body;
			this.tls = tls;
		}

		public String header(String name) {
			return headers.getFirst(name);
		}
	}

	/** Where the command line's stand-in keeps its key pair, for clients in other processes. */
	public static final Path KEYS = Paths.get(System.getProperty("java.io.tmpdir"), "stand-in-ad-server.p12");
	private static final String PASSWORD = "stand-in";
	/** The SDK's hosts, which the stand-in's certificate names. */
	private static final String HOSTS = "dns:*.adserver.example,dns:*.launcher.example,dns:*.service.example";

	private final JSONArray ads;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final List<Request> requests = new CopyOnWriteArrayList<Request>();
	private final Set<String> failingPaths = new CopyOnWriteArraySet<String>();
	private final AtomicInteger terminals = new AtomicInteger();

	/** adsJson: {"AdList":[...]}, each ad in the shape that the SDK reads. */
	public StandInAdServer(String adsJson) throws JSONException {
		ads = new JSONObject(adsJson).getJSONArray("AdList");
	}

	/**
	 * Listens on 127.0.0.1 at port (0 for any free one) as the proxy for plain requests and for
	 * https tunnels, whose key pair it makes afresh into keys; returns the port.
	 */
	public int start(int port, Path keys) throws IOException, GeneralSecurityException, InterruptedException {
		Files.deleteIfExists(keys);
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD,
				"-alias", "stand-in", "-keyalg", "RSA", "-dname", "CN=stand-in", "-ext", "SAN=" + HOSTS,
				"-validity", "30").inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls(keys)));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", this);
			server.setExecutor(pool);
			server.start();
		}
		ServerSocket front = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		pool.execute(() -> {
			while (true) {
				try {
					Socket client = front.accept();
					pool.execute(() -> forward(client, http.getAddress().getPort(), https.getAddress().getPort()));
				} catch (IOException e) {
					return;
				}
			}
		});
		return front.getLocalPort();
	}

	/** A TLS context that holds and trusts the key pair in keys: for the stand-in and its clients. */
	public static SSLContext tls(Path keys) throws IOException, GeneralSecurityException {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keys)) {
			store.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, PASSWORD.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(store);
		SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
		tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return tls;
	}

	/** Reads the request's head: a CONNECT is tunnelled to the TLS end, any other request goes to the plain one. */
	private void forward(Socket client, int httpPort, int httpsPort) {
		try (Socket c = client) {
			InputStream in = client.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int b;
			while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n") && (b = in.read()) >= 0) {
				head.write(b);
			}
			boolean connect = head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ");
			try (Socket server = new Socket("127.0.0.1", connect ? httpsPort : httpPort)) {
				if (connect) {
					client.getOutputStream()
							.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				} else {
					server.getOutputStream().write(head.toByteArray());
				}
				pool.execute(() -> {
					try {
						in.transferTo(server.getOutputStream());
						server.shutdownOutput();
					} catch (IOException e) {
						// the connection is closed
					}
				});
				server.getInputStream().transferTo(client.getOutputStream());
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	public List<Request> requests() {
		return requests;
	}

	/** From now on, requests to path are answered 500. */
	public void fail(String path) {
		failingPaths.add(path);
	}

	/** Forgets the requests and the failing paths. */
	public void reset() {
		requests.clear();
		failingPaths.clear();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String path = exchange.getRequestURI().getPath();
		boolean tls = exchange instanceof HttpsExchange;
		System.out.println("stand-in ad server: " + exchange.getRequestMethod() + " "
				+ (tls ? "https://" + exchange.getRequestHeaders().getFirst("Host") : "") + exchange.getRequestURI()
				+ (body.isEmpty() ? "" : " " + body));
		requests.add(new Request(exchange.getRequestMethod(), path, exchange.getRequestHeaders(), body, tls));
		int code = 200;
		String type = "application/json; charset=UTF-8";
		byte[] answer;
		try {
			if (failingPaths.contains(path)) {
				code = 500;
				answer = new byte[0];
			} else if (path.endsWith("/otheraction/9004") || path.endsWith("/otheraction/9001")) {
				answer = json(new JSONObject().put("AdList", adsAt(new JSONObject(body).optString("Position"))));
			} else if (path.endsWith("/commonaction/7")) {
				answer = json(new JSONObject().put("TerminalID", "T" + terminals.incrementAndGet()));
			} else if (path.endsWith("/otheraction/9031")) {
				String id = new JSONObject(body).optString("Id");
				answer = json(new JSONObject().put("url", "http://ec.stand-in.example/show/" + id));
			} else if (path.matches(".*\\.(png|jpg|jpeg|gif)")) {
				type = "image/png";
				answer = placeholderPng();
			} else {
				answer = new byte[0];
			}
		} catch (JSONException e) {
			code = 400;
			answer = new byte[0];
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private JSONArray adsAt(String position) throws JSONException {
		JSONArray found = new JSONArray();
		for (int i = 0; i < ads.length(); i++) {
			if (ads.getJSONObject(i).optString("Position").equals(position)) {
				found.put(ads.getJSONObject(i));
			}
		}
		return found;
	}

	private static byte[] json(JSONObject o) {
		return o.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** A plain placeholder image: one solid orange block. */
	private static byte[] placeholderPng() {
		BufferedImage image = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(new Color(0xFF8800));
		g.fillRect(0, 0, 32, 16);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", png);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return png.toByteArray();
	}

	/** Usage: StandInAdServer PORT ADS_JSON_FILE */
	public static void main(String[] args) throws Exception {
		StandInAdServer standIn = new StandInAdServer(new String(Files.readAllBytes(Paths.get(args[1])),
				StandardCharsets.UTF_8));
		System.out.println("stand-in ad server on 127.0.0.1:" + standIn.start(Integer.parseInt(args[0]), KEYS)
				+ ", its key pair in " + KEYS);
	}
}
