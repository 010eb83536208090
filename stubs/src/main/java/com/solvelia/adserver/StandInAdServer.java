/*
 * A plain stand-in for the ad server, which cannot be reached here; not the real service.
 * It answers the SDK's requests from a JSON file of ads, prints each request and keeps them
 * for a test in the same JVM. The SDK reaches it through Java's http.proxyHost/http.proxyPort,
 * so the addresses in the SDK stay as written: it answers by the request's path alone.
 */
package com.solvelia.adserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class StandInAdServer implements HttpHandler {

	/** One request as it came. */
	public static class Request {
		public final String method;
		public final String path;
		public final Headers headers;
		public final String body;

		Request(String method, String path, Headers headers, String body) {
			this.method = method;
			this.path = path;
			this.headers = headers;
			this.body = body;
		}

		public String header(String name) {
			return headers.getFirst(name);
		}
	}

	private final JSONArray ads;
	private final List<Request> requests = new CopyOnWriteArrayList<Request>();
	private final Set<String> failingPaths = new CopyOnWriteArraySet<String>();
	private final AtomicInteger terminals = new AtomicInteger();

	/** adsJson: {"AdList":[...]}, each ad in the shape that the SDK reads. */
	public StandInAdServer(String adsJson) throws JSONException {
		ads = new JSONObject(adsJson).getJSONArray("AdList");
	}

	/** Listens on 127.0.0.1 at port (0 for any free one); returns the port. */
	public int start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server.getAddress().getPort();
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
		System.out.println("stand-in ad server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
				+ (body.isEmpty() ? "" : " " + body));
		requests.add(new Request(exchange.getRequestMethod(), path, exchange.getRequestHeaders(), body));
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
		System.out.println("stand-in ad server on 127.0.0.1:" + standIn.start(Integer.parseInt(args[0])));
	}
}
