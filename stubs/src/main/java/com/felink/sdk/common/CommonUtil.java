/*
 * Stand-in for the maker's com.felink.sdk.common library, which no registry serves:
 * only the members that the ad SDK calls.
 */
package com.felink.sdk.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Device facts and file helpers. Where the platform refuses a fact, it is an empty string. */
public class CommonUtil {

	/** Width and height of the screen in pixels. */
	public static int[] getScreenWH(Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	public static int dip2px(Context ctx, float dp) {
		return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static String getCarrier(Context ctx) {
		return orEmpty(telephony(ctx).getNetworkOperatorName());
	}

	public static String getIMEI(Context ctx) {
		try {
			return orEmpty(telephony(ctx).getDeviceId());
		} catch (SecurityException e) {
			return "";
		}
	}

	public static String getIMSI(Context ctx) {
		try {
			return orEmpty(telephony(ctx).getSubscriberId());
		} catch (SecurityException e) {
			return "";
		}
	}

	public static String getMAC(Context ctx) {
		try {
			WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			return orEmpty(wifi.getConnectionInfo().getMacAddress());
		} catch (SecurityException e) {
			return "";
		}
	}

	/** The device's own id (ANDROID_ID); never null. */
	public static String getCUID(Context ctx) {
		return orEmpty(Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	public static boolean isNetworkAvailable(Context ctx) {
		NetworkInfo info = activeNetwork(ctx);
		return info != null && info.isConnected();
	}

	/** The active network is Wi-Fi. */
	public static boolean isWifiEnable(Context ctx) {
		NetworkInfo info = activeNetwork(ctx);
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** The file in dir that holds what url points at: the same file for the same url. */
	public static String url2path(String url, String dir) {
		return dir + DigestUtil.md5Hex(url);
	}

	/** Downloads url to path; false, and no file, when that fails. */
	public static boolean saveInternateImage(String url, String path) {
		File target = new File(path);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(HttpCommon.CONNECT_TIMEOUT);
			conn.setReadTimeout(HttpCommon.READ_TIMEOUT);
			if (conn.getResponseCode() != 200) {
				return false;
			}
			try (InputStream in = conn.getInputStream()) {
				Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		} catch (IOException e) {
			target.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static TelephonyManager telephony(Context ctx) {
		return (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static NetworkInfo activeNetwork(Context ctx) {
		return ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	private static String orEmpty(String s) {
		return s == null ? "" : s;
	}
}
