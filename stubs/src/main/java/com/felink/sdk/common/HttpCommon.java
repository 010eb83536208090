/*
 * Stand-in for the maker's com.felink.sdk.common library, which no registry serves:
 * only the members that the ad SDK calls.
 */
package com.felink.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.webkit.WebSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Requests to the ad server, and the product's settings that go with every request. */
public class HttpCommon {

	static final int CONNECT_TIMEOUT = 10000;
	static final int READ_TIMEOUT = 15000;
	private static final String PREFS = "com.felink.sdk.common";
	private static final String KEY_TERMINAL_ID = "TerminalID";

	private static int pid;
	private static String channelId;
	private static String apkVersion;

	private final String url;

	public HttpCommon(String url) {
		this.url = url;
	}

	public static void init(Context ctx, int pid, String channel) {
		HttpCommon.pid = pid;
		HttpCommon.channelId = channel;
	}

	public static int getPID(Context ctx) {
		return pid;
	}

	public static String getChannelID(Context ctx) {
		return channelId;
	}

	/** The host app's version name, read once and kept until the next reset. */
	public static String getApkVersion(Context ctx) {
		if (apkVersion == null) {
			resetDevideVersion(ctx);
		}
		return apkVersion;
	}

	/** Reads the host app's version name afresh. */
	public static void resetDevideVersion(Context ctx) {
		try {
			String name = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
			apkVersion = name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			apkVersion = "";
		}
	}

	public static String getUserAgent(Context ctx) {
		return WebSettings.getDefaultUserAgent(ctx);
	}

	/** The id the server gave this terminal; empty when none is stored. */
	public static String getTerminalID(Context ctx) {
		return prefs(ctx).getString(KEY_TERMINAL_ID, "");
	}

	public static void setTerminalID(Context ctx, String id) {
		prefs(ctx).edit().putString(KEY_TERMINAL_ID, id).commit();
	}

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static String utf8URLencode(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** POSTs json as the body, with params as the request headers. */
	public ServerResultHeader getResponseAsCsResultPost(HashMap<String, String> params, String json) {
		return request("POST", params, json);
	}

	/** As getResponseAsCsResultPost, for the report interface of the given protocol version. */
	public ServerResultHeader getResponseAsCsResultPostSmart(HashMap<String, String> params, String json,
			String protocolVersion) {
		HashMap<String, String> headers = new HashMap<String, String>(params);
		headers.put("ProtocolVersion", protocolVersion);
		return request("POST", headers, json);
	}

	/** GETs the url; returns the body, or null when the request failed. */
	public String getResponseAsGet(Context ctx) {
		return getResponseAsEntityGet(null);
	}

	/** GETs the url with the given request headers, if any; returns the body, or null when the request failed. */
	public String getResponseAsEntityGet(HashMap<String, String> headers) {
		return request("GET", headers, null).getResponseJson();
	}

	private ServerResultHeader request(String method, Map<String, String> headers, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod(method);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			int code = conn.getResponseCode();
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			String answer = in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return new ServerResultHeader(code, answer, false);
		} catch (SocketTimeoutException e) {
			return new ServerResultHeader(-1, null, true);
		} catch (IOException e) {
			return new ServerResultHeader(-1, null, false);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
