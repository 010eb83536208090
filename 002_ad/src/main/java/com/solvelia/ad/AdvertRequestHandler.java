/*
 * Fetches ads from the 9004 endpoint and turns each returned entry into one or more
 * AdvertSDKManager.AdvertInfo objects. Later it reports show, click, video and install events for
 * those ads to tracking URLs, and draws the ad logo and countdown overlays on a FrameLayout. Every
 * server request gets a signed parameter map from one of two builders. Both builders fill the
 * static device fields through initBaseValue first, and the event-reporting path needs a terminal
 * ID from initTerminalID before it sends anything. The UI helpers may download the source icon on
 * a worker thread, but they always build views on the main looper.
 */
package com.solvelia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.felink.sdk.common.CommonUtil;
import com.felink.sdk.common.DigestUtil;
import com.felink.sdk.common.HttpCommon;
import com.felink.sdk.common.ServerResultHeader;
import com.felink.sdk.common.ThreadUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless entry point: every member is static. Device identity values are cached in static
 * fields and shared by every caller in the process.
 */
public class AdvertRequestHandler {

	// 请求广告接口
	public static final String AD_URL = "https://ad.service.example/action.ashx/otheraction/9004";

	// 上传接口站点
	private static final String UPLOAD_SITE = "https://stat.service.example";
	// 上报激活接口
	private static final String UPLOAD_TERMINAL_INFO_URL = UPLOAD_SITE + "/action/commonaction/7";
	// 上报分发接口
	private static final String UPLOAD_APP_DISTRIBUTION_SP_URL = "https://dist.service.example/action.ashx/distributeaction/5002";
	// 获取外联广告展示链接的接口
	private static final String GET_EC_SHOW_URL = "https://dist.service.example/action.ashx/otheraction/9031";

	/**
	 * Splits both ImgUrl and Action in the 9004 response. String.split treats it as a regex, but
	 * "##" has no special characters, so it matches literally.
	 */
	public static final String MULTI_LOADING_SPLIT = "##";// 一次请求多张图片时的分隔符

	// 默认用中文
	private static final String LOCALE = "zh";

	// 下载开始
	private static final int DOWNLOAD_TYPE_START = 1;
	// 下载完成
	private static final int DOWNLOAD_TYPE_FINISH = 4;
	// 安装完成
	private static final int DOWNLOAD_TYPE_INSTALL = 5;
	// 应用调用
	private static final int DOWNLOAD_TYPE_INVOKE = 10;

	// 广告展示
	private static final int CHARGE_TYPE_SHOW = 1;
	// 广告点击
	private static final int CHARGE_TYPE_CLICK = 2;
	// 目标下载完成
	private static final int CHARGE_TYPE_DOWNLOAD_FINISH = 3;
	// 目标激活
	private static final int CHARGE_TYPE_ACTIVATE = 4;

	// 视频广告展示
	private static final int CHARGE_TYPE_VIDEO_SHOW = 21;
	// 视频广告点击
	private static final int CHARGE_TYPE_VIDEO_CLICK = 22;

	/**
	 * Cached, URL-encoded identity values filled lazily by initBaseValue and concatenated into the
	 * request signatures. Once set, they are never refreshed for the life of the process.
	 */
	public static String DivideVersion;
	public static String SupPhone;
	public static String SupFirm;
	public static String IMEI;
	public static String IMSI;
	public static String CUID;

	/**
	 * Sent as the MT parameter and also placed second in the addGlobalRequestValue signature
	 * string.
	 */
	public static final String MT = "4";
	/**
	 * Overwritten with "10" or "30" each time addGlobalRequestValueSmart runs, so its value is
	 * whatever the most recent smart request saw.
	 */
	public static String NetMode = "0";

	// 协议版本号
	public static final String ProtocolVersion = "3.0";
	// 请求签名的key
	public static final String REQUEST_KEY = "YOUR_REQUEST_KEY";
	// 激活的协议版本号
	public static final String SmartProtocolVersion = "1.1";
	// 激活部分的key
	public static final String REQUEST_KEY_SMART = "YOUR_REQUEST_KEY_SMART";

	/**
	 * 功能描述：从服务器获取广告资源信息
	 * 
	 * @param: ctx 上下文对象
	 * @param: pos 广告位ID
	 * @param: width 广告窗口宽度
	 * @param: height 广告窗口高度
	 * @param: local语言
	 * @return: 请求服务器9004接口返回的JSON，失败时为null
	 * @throws JSONException
	 */
	public static String get9004Data(Context ctx, String pos, int width, int height, String local) throws JSONException {
		// Width and Height are sent only when positive, so passing 0 lets the server choose the
		// size.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("Position", pos);
		if (width > 0) {
			jsonObject.put("Width", width);
		}
		if (height > 0) {
			jsonObject.put("Height", height);
		}
		jsonObject.put("AdPolicyVersion", 1);
		// Gpid暂时为空
		jsonObject.put("gpid", "");

		// A null ID becomes "" so the JSON key is always present.
		String aid = Settings.System.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (aid == null) {
			aid = "";
		}
		jsonObject.put("aid", aid);
		jsonObject.put("locale", local);
		jsonObject.put("ua", HttpCommon.getUserAgent(ctx));
		jsonObject.put("orientation", 1);

		jsonObject.put("connecttype", getNetMode(ctx));
		jsonObject.put("carrier", CommonUtil.getCarrier(ctx));
		jsonObject.put("mac", CommonUtil.getMAC(ctx));

		// The same serialized string goes into the signature and the POST body, so it must not be
		// rebuilt between the two calls.
		String jsonParams = jsonObject.toString();

		HashMap<String, String> paramsMap = new HashMap<String, String>();
		addGlobalRequestValue(paramsMap, ctx.getApplicationContext(), jsonParams);
		HttpCommon httpCommon = new HttpCommon(AD_URL);
		// Blocking network call on the calling thread. Any failure reported by ServerResultHeader
		// becomes a null return, which callers treat as no ads.
		ServerResultHeader csResult = httpCommon.getResponseAsCsResultPost(paramsMap, jsonParams);
		if (!csResult.isRequestOK()) {
			return null;
		}
		return csResult.getResponseJson();
	}

	/**
	 * Defaults to 2 for both "no network" and "Wi-Fi". Only a connected non-Wi-Fi network yields
	 * 5. An exception from the checks leaves the default of 2.
	 */
	public static int getNetMode(Context context) {
		int netMode = 2;
		try {
			if (CommonUtil.isNetworkAvailable(context)) {
				if (CommonUtil.isWifiEnable(context)) {
					netMode = 2;
				} else {
					netMode = 5;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return netMode;
	}

	/**
	 * 功能描述：链接服务器，根据9004接口，获取广告列表
	 * 
	 * @param: ctx 上下文对象
	 * @param: pos 广告位ID
	 * @param: width 广告图片宽度
	 * @param: height 广告图片高度
	 * @return: 解析9004接口返回得到的广告列表，失败时为空列表
	 */
	public static List<AdvertSDKManager.AdvertInfo> getAdvertInfos_9004(Context ctx, String pos, int width, int height) {
		// The list is returned even when parsing throws partway, so callers may get the items
		// parsed before the failure instead of an empty list.
		List<AdvertSDKManager.AdvertInfo> list = new ArrayList<AdvertSDKManager.AdvertInfo>();
		try {
			String responseJson = get9004Data(ctx, pos, width, height, LOCALE);
			// A null or empty body from get9004Data means the request failed, so return no ads.
			if (TextUtils.isEmpty(responseJson)) {
				return list;
			}

			JSONObject responseObj = new JSONObject(responseJson);
			JSONArray listJson = responseObj.optJSONArray("AdList");
			if (listJson == null)
				return list;

			// A JSONException in any entry jumps to the outer catch and stops parsing of all later
			// entries too.
			for (int i = 0; i < listJson.length(); i++) {
				JSONObject jsonData = listJson.getJSONObject(i);
				// 一次可以返回多张图片，图片与Action一一对应，且通过##分隔
				String imgUrls = jsonData.optString("ImgUrl");
				String actions = jsonData.optString("Action");

				// Images and actions are paired by index. For example, ImgUrl "a.png##b.png" with
				// Action "x##y" produces two items: showId "<AdId>_0" with a.png/x and "<AdId>_1"
				// with b.png/y.
				String[] adUrlArray = imgUrls.split(MULTI_LOADING_SPLIT);
				String[] actionArray = actions.split(MULTI_LOADING_SPLIT);
				// A count mismatch drops the whole entry rather than pairing partially. Note that
				// an empty ImgUrl splits to one empty element, so an entry with both fields empty
				// still yields one item.
				if (adUrlArray.length != actionArray.length)
					continue;
				for (int j = 0; j < actionArray.length; j++) {
					AdvertSDKManager.AdvertInfo adItem = new AdvertSDKManager.AdvertInfo();
					adItem.id = jsonData.optInt("AdId");
					// 广告ID加上图片序号作为展示标识
					adItem.showId = adItem.id + "_" + j;
					// The millisecond timestamp makes eventId differ between fetches of the same
					// ad.
					adItem.eventId = adItem.id + "_" + System.currentTimeMillis();
					adItem.sourceId = jsonData.optInt("SourceID");
					/** 广告位ID */
					adItem.pos = jsonData.optInt("Position");
					/** 广告名称 */
					adItem.name = jsonData.optString("Title");
					/** 广告描述 */
					adItem.desc = jsonData.optString("Desc");
					// 广告的高度
					adItem.height = jsonData.optInt("Height");
					// 广告的宽度
					adItem.width = jsonData.optInt("Width");
					adItem.albumIconUrl = jsonData.optString("AlbumIconUrl");
					adItem.taskId = jsonData.optString("TaskId");
					adItem.userBenefit = jsonData.optString("UserBenefit");
					/** 资源类型 */
					adItem.adResType = jsonData.optInt("AdResType");
					// 广告图片，多个图片
					adItem.picUrl = adUrlArray[j];

					if (actionArray[j].startsWith("h5://")) {
						JSONObject json = new JSONObject(actionArray[j].replace("h5://", ""));
						adItem.h5Url = json.optString("url");
						adItem.h5Data = new String(Base64.decode(json.optString("data"), Base64.DEFAULT));

					} else if (actionArray[j].startsWith("jscontextcode://")) {
						// inmobi js
						JSONObject codeJson = new JSONObject(actionArray[j].replace("jscontextcode://", ""));
						// The decoded script and its show and click snippets are consumed later by
						// submitInmobiEvent. In this branch LinkUrl goes into actionIntent, so
						// linkUrl stays unset and submitGuangDianTongEvent skips these ads.
						adItem.inmobiContextCode = new String(Base64.decode(codeJson.optString("js"), Base64.DEFAULT));
						adItem.inmobiShowAction = codeJson.optString("showAction");
						adItem.inmobiClickAction = codeJson.optString("clickAction");
						adItem.actionIntent = jsonData.optString("LinkUrl");

					} else {
						// 普通跳转，Action 作为跳转意图，LinkUrl 单独保存
						adItem.actionIntent = actionArray[j];
						// Only this branch fills linkUrl, which is the URL that
						// submitShowEventForAdHost later requests with GET.
						adItem.linkUrl = jsonData.optString("LinkUrl");

					}

					// android splash 显示的时间
					adItem.splashTime = jsonData.optInt("ShowTime");
					adItem.endTime = jsonData.optString("EndTime");
					// 点击响应范围

					String area = jsonData.optString("ActionArea");
					if (!TextUtils.isEmpty(area)) {
						try {
							// Spaces are stripped first, so "10, 20, 300, 200" gives Rect(left 10,
							// top 20, right 300, bottom 200). Fewer than four numbers or a
							// non-number throws here, is caught, and leaves actionArea unset
							// without dropping the ad.
							String[] array = area.replaceAll(" ", "").split(",");
							adItem.actionArea = new Rect(Integer.valueOf(array[0]), Integer.valueOf(array[1]),
									Integer.valueOf(array[2]), Integer.valueOf(array[3]));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					/** 广告类型 */
					adItem.type = jsonData.optInt("AdType");

					adItem.showUrl = jsonData.optString("ShowUrl");// 图片展示地址
					adItem.clickUrl = jsonData.optString("ClickUrl");// 图片点击地址

					adItem.trackUrl = jsonData.optString("TrackUrl");// 图片计费地址
					adItem.passBack = jsonData.optString("PassBack");// 图片计费包体

					adItem.adLogoText = jsonData.optString("AdWordLogo");

					adItem.adSourceIconUrl = jsonData.optString("AdSrcLogo");
					adItem.opt = jsonData.optString("Opt");

					// 视频的相关字段
					adItem.videoUrl = jsonData.optString("VideoUrl");
					adItem.videoDuration = jsonData.optInt("VideoTimeLength");
					adItem.videoShowUrl = jsonData.optString("VideoShowUrl");
					adItem.videoClickUrl = jsonData.optString("VideoClickUrl");
					adItem.videoAction = jsonData.optString("VideoAction");
					// Each track entry maps an EventName such as "start" or "complete" to its URL.
					// Entries missing either part are ignored. The map stays null when the array
					// is absent or empty, and submitChargeEvent checks for that null.
					JSONArray trackUrlListJson = jsonData.optJSONArray("VideoTrackUrl");
					if (trackUrlListJson != null && trackUrlListJson.length() > 0) {
						adItem.videoTrackUrlMap = new HashMap<String, String>();

						for (int k = 0; k < trackUrlListJson.length(); k++) {
							JSONObject trackJson = trackUrlListJson.getJSONObject(k);
							String eventName = trackJson.optString("EventName");
							String eventUrl = trackJson.optString("EventUrl");

							if (!TextUtils.isEmpty(eventName) && !TextUtils.isEmpty(eventUrl)) {
								adItem.videoTrackUrlMap.put(eventName, eventUrl);
							}

						}

					}

					list.add(adItem);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/** 提交展示事件 */
	public static void submitChargeShowEvent(Context ctx, AdvertSDKManager.AdvertInfo adverInfo) {
		submitChargeEvent(ctx, adverInfo, CHARGE_TYPE_SHOW);
	}

	/** 提交点击事件 */
	public static void submitChargeClickEvent(Context ctx, AdvertSDKManager.AdvertInfo adverInfo) {
		submitChargeEvent(ctx, adverInfo, CHARGE_TYPE_CLICK);
	}

	/** 提交下载完成事件 */
	public static void submitChargeDownloadFinishEvent(Context ctx, AdvertSDKManager.AdvertInfo adverInfo) {
		submitChargeEvent(ctx, adverInfo, CHARGE_TYPE_DOWNLOAD_FINISH);
	}

	/** 提交应用调用事件 */
	public static void submitChargeAppInvokeEvent(Context ctx, AdvertSDKManager.AdvertInfo adverInfo) {
		submitChargeEvent(ctx, adverInfo, CHARGE_TYPE_ACTIVATE);
	}

	public static void submitVideoShowEvent(Context ctx, AdvertSDKManager.AdvertInfo adverInfo) {
		submitChargeEvent(ctx, adverInfo, CHARGE_TYPE_VIDEO_SHOW);
	}

	public static void submitVideoClickEvent(Context ctx, AdvertSDKManager.AdvertInfo adverInfo) {
		submitChargeEvent(ctx, adverInfo, CHARGE_TYPE_VIDEO_CLICK);
	}

	/** 提交视频的各个状态的信息 */
	public static void submitVideoPlayEvent(Context ctx, AdvertSDKManager.AdvertInfo adverInfo, int state) {
		// state is passed straight through as the StatType, so it should be one of the
		// AdvertSDKManager.VIDEO_PLAY_* values for a track URL to be found.
		submitChargeEvent(ctx, adverInfo, state);
	}

	/**
	 * Runs all network I/O synchronously, so it is meant to be called off the main thread.
	 * Exceptions are swallowed, and the event is simply not reported.
	 */
	private static void submitChargeEvent(final Context ctx, final AdvertSDKManager.AdvertInfo adverInfo,
			final int type) {
		try {
			// Must run before the terminal check below. The first event on a device registers with
			// the stat server, and every event returns early until an ID has been stored.
			initTerminalID(ctx);

			if (TextUtils.isEmpty(HttpCommon.getTerminalID(ctx))) {
				return;
			}

			JSONObject allJson = new JSONObject();
			allJson.put("Position", adverInfo.pos);
			allJson.put("ResID", adverInfo.sourceId);

			// Show and click events are sent with ResType 1. Every other type, including video
			// states, is sent with ResType 2.
			if (type == CHARGE_TYPE_SHOW || type == CHARGE_TYPE_CLICK) {
				allJson.put("ResType", 1);
			} else {
				allJson.put("ResType", 2);
			}
			allJson.put("Identifier", "");
			allJson.put("SourceID", adverInfo.sourceId);
			allJson.put("StatType", type);
			allJson.put("PassBack", adverInfo.passBack);
			allJson.put("Opt", adverInfo.opt);
			allJson.put("idfa", "");
			allJson.put("gpid", "");

			// 添加mac 和 aid
			allJson.put("mac", CommonUtil.getMAC(ctx));
			String aid = Settings.System.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (aid == null) {
				aid = "";
			}

			allJson.put("aid", aid);

			String allJsonStr = allJson.toString();

			HashMap<String, String> paramsMap = new HashMap<String, String>();
			// The smart signature includes the terminal ID, so it is built only after
			// initTerminalID has had its chance to set one.
			addGlobalRequestValueSmart(paramsMap, ctx, allJsonStr);

			String submitChargeUrl = null;

			// Ads with a video URL pick from the video-specific URLs and the VideoTrackUrl map.
			// Other ads choose only among the show, click and download-finish URLs. A type with no
			// matching non-empty URL leaves submitChargeUrl null, and nothing is sent.
			if (!TextUtils.isEmpty(adverInfo.videoUrl)) {
				// 有视频

				if ((type == CHARGE_TYPE_SHOW) && (!TextUtils.isEmpty(adverInfo.showUrl))) {
					// 展示
					submitChargeUrl = adverInfo.showUrl;
				} else if ((type == CHARGE_TYPE_CLICK) && (!TextUtils.isEmpty(adverInfo.clickUrl))) {
					// 点击
					submitChargeUrl = adverInfo.clickUrl;
				} else if ((type == CHARGE_TYPE_VIDEO_SHOW) && !TextUtils.isEmpty(adverInfo.videoShowUrl)) {
					submitChargeUrl = adverInfo.videoShowUrl;
				} else if ((type == CHARGE_TYPE_VIDEO_CLICK) && !TextUtils.isEmpty(adverInfo.videoClickUrl)) {
					submitChargeUrl = adverInfo.videoClickUrl;
				} else {

					// 视频播放状态，按事件名取对应的追踪链接
					HashMap<String, String> videoTrackUrlMap = adverInfo.videoTrackUrlMap;
					if (videoTrackUrlMap != null) {
						// Each VIDEO_PLAY_* state is looked up under a fixed event name. For
						// example, VIDEO_PLAY_MID_POINT needs the server to have sent EventName
						// "midPoint", spelled exactly.
						if ((type == AdvertSDKManager.VIDEO_PLAY_CREATE_VIEW) && videoTrackUrlMap.containsKey("creativeView")) {
							submitChargeUrl = videoTrackUrlMap.get("creativeView");
						} else if ((type == AdvertSDKManager.VIDEO_PLAY_START) && videoTrackUrlMap.containsKey("start")) {
							submitChargeUrl = videoTrackUrlMap.get("start");
						} else if ((type == AdvertSDKManager.VIDEO_PLAY_FIRST_QUAR) && videoTrackUrlMap.containsKey("firstQuartile")) {
							submitChargeUrl = videoTrackUrlMap.get("firstQuartile");
						} else if ((type == AdvertSDKManager.VIDEO_PLAY_MID_POINT) && videoTrackUrlMap.containsKey("midPoint")) {
							submitChargeUrl = videoTrackUrlMap.get("midPoint");
						} else if ((type == AdvertSDKManager.VIDEO_PLAY_THIRD_QUAR) && videoTrackUrlMap.containsKey("thirdQuartile")) {
							submitChargeUrl = videoTrackUrlMap.get("thirdQuartile");
						} else if ((type == AdvertSDKManager.VIDEO_PLAY_COMPLETE) && videoTrackUrlMap.containsKey("complete")) {
							submitChargeUrl = videoTrackUrlMap.get("complete");
						} else if ((type == AdvertSDKManager.VIDEO_PLAY_PAUSE) && videoTrackUrlMap.containsKey("pause")) {
							submitChargeUrl = videoTrackUrlMap.get("pause");
						} else if ((type == AdvertSDKManager.VIDEO_PLAY_RESUME) && videoTrackUrlMap.containsKey("resume")) {
							submitChargeUrl = videoTrackUrlMap.get("resume");
						} else if ((type == AdvertSDKManager.VIDEO_PLAY_SKIP) && videoTrackUrlMap.containsKey("skip")) {
							submitChargeUrl = videoTrackUrlMap.get("skip");
						}
					}
				}

			} else {
				// 普通广告
				if ((type == CHARGE_TYPE_SHOW) && (!TextUtils.isEmpty(adverInfo.showUrl))) {
					// 展示
					submitChargeUrl = adverInfo.showUrl;
				} else if ((type == CHARGE_TYPE_CLICK) && (!TextUtils.isEmpty(adverInfo.clickUrl))) {
					// 点击
					submitChargeUrl = adverInfo.clickUrl;
				} else if ((type == CHARGE_TYPE_DOWNLOAD_FINISH) && (!TextUtils.isEmpty(adverInfo.trackUrl))) {
					// 下载完成
					submitChargeUrl = adverInfo.trackUrl;
				} else {
					// 无法上报该事件
				}
			}

			if (TextUtils.isEmpty(submitChargeUrl)) {
				return;
			}

			// 投递链接可能多个，用； 分隔
			String[] urls = submitChargeUrl.split(";");

			for (String url : urls) {

				if (TextUtils.isEmpty(url)) {
					continue;
				}

				if (url.toLowerCase().startsWith("https")) {
					// https
					submitUrlByHttps(url);

				} else {
					HttpCommon httpCommon = new HttpCommon(url);
					if (isPostSubmit(adverInfo.opt)) {
						ServerResultHeader csResult = httpCommon.getResponseAsCsResultPostSmart(paramsMap,
								allJsonStr, SmartProtocolVersion);
						if (!csResult.isRequestOK()) {
							Log.e("submitEvent", "err");
						}

						// Only a timeout gets one extra attempt. Other failures are just logged,
						// and the result of the retry is not checked.
						if (csResult.isTimeOut()) {
							httpCommon.getResponseAsCsResultPostSmart(paramsMap, allJsonStr,
									SmartProtocolVersion);
						}
					} else {
						// 回调方式指定为 Get 时用get方法
						httpCommon.getResponseAsGet(ctx);
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 以系统默认的证书校验访问 https 上报链接 */
	private static void submitUrlByHttps(String url) {
		// Reading the response code forces the request to be sent. The body is never read, and the
		// connection is always closed in finally.
		HttpsURLConnection conn = null;
		try {
			conn = (HttpsURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			conn.getResponseCode();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * POST is the default. Only an Opt JSON whose CallBackMethod is exactly "Get" or "get"
	 * switches to GET, so "GET" still posts. Empty or unparsable Opt also posts.
	 */
	private static boolean isPostSubmit(String opt) {
		try {
			if (TextUtils.isEmpty(opt)) {
				return true;
			}

			JSONObject optJson = new JSONObject(opt);
			String method = optJson.optString("CallBackMethod");
			if (method.equals("Get") || method.equals("get")) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	public static void submitAppDownloadStartEvent(Context ctx, AdvertSDKManager.AdvertInfo adverInfo, String pkgName) {
		submitAppDistributionEvent(ctx, adverInfo, DOWNLOAD_TYPE_START, pkgName);
	}

	public static void submitAppDownloadFinishEvent(Context ctx, AdvertSDKManager.AdvertInfo adverInfo, String pkgName) {
		submitAppDistributionEvent(ctx, adverInfo, DOWNLOAD_TYPE_FINISH, pkgName);
	}

	public static void submitAppInstallEvent(Context ctx, AdvertSDKManager.AdvertInfo adverInfo, String pkgName) {
		submitAppDistributionEvent(ctx, adverInfo, DOWNLOAD_TYPE_INSTALL, pkgName);
	}

	public static void submitAppInvokeEvent(Context ctx, AdvertSDKManager.AdvertInfo adverInfo, String pkgName) {
		submitAppDistributionEvent(ctx, adverInfo, DOWNLOAD_TYPE_INVOKE, pkgName);
	}

	private static void submitAppDistributionEvent(Context ctx, AdvertSDKManager.AdvertInfo adverInfo, int type,
			String pkgName) {
		try {
			// 上报事件
			JSONObject allJson = new JSONObject();

			// 2100+pos
			allJson.put("SP", 2100 + adverInfo.pos);
			// For example, pos 5 is reported as SP 2105. A null package name is sent as "".
			allJson.put("Indentifier", TextUtils.isEmpty(pkgName) ? "" : pkgName);
			allJson.put("StatType", type);
			allJson.put("ResId", adverInfo.id);
			allJson.put("SourceID", adverInfo.sourceId);

			String allJsonStr = allJson.toString();

			HashMap<String, String> paramsMap = new HashMap<String, String>();
			// Distribution events use the PID-based signature, not the terminal-ID one, so they do
			// not depend on initTerminalID.
			addGlobalRequestValue(paramsMap, ctx, allJsonStr);
			HttpCommon httpCommon = new HttpCommon(UPLOAD_APP_DISTRIBUTION_SP_URL);
			ServerResultHeader csResult = httpCommon.getResponseAsCsResultPost(paramsMap, allJsonStr);
			if (!csResult.isRequestOK()) {
				Log.e("submitAppDistributionEvent", "errrrr");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 激活上报接口 */
	private static void initTerminalID(Context ctx) throws JSONException {
		// Does nothing once an ID is stored, so after the first success the registration request
		// is sent only once.
		if (TextUtils.isEmpty(HttpCommon.getTerminalID(ctx))) {

			// 上报事件

			String allJsonStr = getJSONObjectStr(ctx);
			HashMap<String, String> paramsMap = new HashMap<String, String>();
			addGlobalRequestValueSmart(paramsMap, ctx, allJsonStr);
			HttpCommon httpCommon = new HttpCommon(UPLOAD_TERMINAL_INFO_URL);
			ServerResultHeader csResult = httpCommon.getResponseAsCsResultPostSmart(paramsMap, allJsonStr,
					SmartProtocolVersion);

			if (csResult.isRequestOK()) {
				// 解析出来
				String result = csResult.getResponseJson();
				JSONObject resultjson = new JSONObject(result);
				// getString throws when TerminalID is missing. The exception reaches
				// submitChargeEvent's catch, and that event is dropped.
				String id = resultjson.getString("TerminalID");
				if (!TextUtils.isEmpty(id)) {
					HttpCommon.setTerminalID(ctx, id);
				}
			} else {
				// A failed registration stores "", which keeps the check above true, so the next
				// event tries again.
				HttpCommon.setTerminalID(ctx, "");
			}
		}

	}

	// 宿主侧上报：inmobi 通过执行js上报，广点通用get方式调用

	public static void submitShowEventForAdHost(Context act, Handler mHandler, AdvertSDKManager.AdvertInfo adverInfo) {
		// inmobi
		submitInmobiEvent(act, mHandler, adverInfo.inmobiContextCode, adverInfo.inmobiShowAction);

		// 广点通上报埋点，直接用get即可
		submitGuangDianTongEvent(act, adverInfo);

	}

	/**
	 * Unlike the show path, a click reports only through the script WebView and never requests
	 * linkUrl.
	 */
	public static void submitClickEventForAdHost(Context act, Handler mHandler, AdvertSDKManager.AdvertInfo adverInfo) {
		submitInmobiEvent(act, mHandler, adverInfo.inmobiContextCode, adverInfo.inmobiClickAction);

	}

	private static void submitGuangDianTongEvent(Context act, final AdvertSDKManager.AdvertInfo adverInfo) {
		if (TextUtils.isEmpty(adverInfo.linkUrl)) {
			return;
		}

		// Runs the GET on a single-thread pool, so calls from the main thread do not block, and
		// reports are sent one at a time.
		ThreadUtil.executeOnSingleThreadPool(new Runnable() {

			@Override
			public void run() {
				new HttpCommon(adverInfo.linkUrl).getResponseAsEntityGet(null);

			}

		});
	}

	private static void submitInmobiEvent(final Context act, Handler mHandler, final String contextCode,
			final String actionJs) {

		// Nothing is reported when the ad has no script or no show/click snippet, or when no
		// Handler is given. The Handler's looper must be one that may create a WebView, normally
		// the main looper.
		if (TextUtils.isEmpty(contextCode) || TextUtils.isEmpty(actionJs) || mHandler == null) {
			return;
		}

		mHandler.post(new Runnable() {

			@Override
			public void run() {

				// The WebView is never attached to a window. It exists only to run the script and
				// fire whatever requests the script makes, and the client below only logs
				// progress.
				WebView webView = generateWebview(act);

				// contextCode 是上下文js代码，actionJs 是需要执行的调用代码，包在<script></script>中执行
				String js = generateJavaScript(contextCode, actionJs);

				webView.setWebViewClient(new WebViewClient() {

					@Override
					public void onPageFinished(WebView view, String url) {
						Log.e("SprintUtil", "FireJS onPageFinished:");
					}

					@Override
					public void onLoadResource(WebView view, String url) {
						super.onLoadResource(view, url);
						Log.e("SprintUtil", "FireJS onLoadResource:");

					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						Log.e("SprintUtil", "FireJS onReceivedError:");

					}

				});

				// The page is passed as Base64 so characters such as '#' or '%' in the script
				// survive loadData unchanged.
				webView.loadData(Base64.encodeToString(js.getBytes(), Base64.NO_PADDING), "text/html; charset=UTF-8",
						"base64");

			}
		});
	}

	private static WebView generateWebview(Context ctx) {
		WebView webView = new WebView(ctx);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setBlockNetworkImage(false);
		webView.setVisibility(View.VISIBLE);
		return webView;
	}

	/**
	 * Plain concatenation: context "<script>var a=1;</script>" and action "fire()" give
	 * "<script>var a=1;</script><script>fire()</script>". So the context must already be valid
	 * HTML, while the action is wrapped as script.
	 */
	private static String generateJavaScript(String js, String actionJs) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(js);
		buffer.append("<script>");
		buffer.append(actionJs);
		buffer.append("</script>");
		return buffer.toString();
	}

	/**
	 * 功能描述：向server发送请求，获取本广告的展示链接并访问
	 * 
	 * @param: ctx 上下文对象
	 * @param: modelID 外联应用点击图片广告上的ID值
	 * @param: resourceID 外联应用的广告资源ID
	 */
	public static void submitECShowURL(Context ctx, int modelID, int resourceID) {
		try {
			String aid = Settings.System.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			int[] wh = CommonUtil.getScreenWH(ctx);
			// 上报事件
			JSONObject allJson = new JSONObject();
			allJson.put("Id", modelID);
			allJson.put("Lang", LOCALE);
			allJson.put("An", "DemoHome");
			allJson.put("DeviceID", aid);
			allJson.put("Width", wh[0]);
			allJson.put("Height", wh[1]);
			// A non-positive resource ID is replaced with 14 before being sent.
			if (resourceID <= 0)
				resourceID = 14;
			allJson.put("AdSourceID", resourceID);

			String allJsonStr = allJson.toString();

			HashMap<String, String> paramsMap = new HashMap<String, String>();
			addGlobalRequestValue(paramsMap, ctx, allJsonStr);
			HttpCommon httpCommon = new HttpCommon(GET_EC_SHOW_URL);

			ServerResultHeader csResult = httpCommon.getResponseAsCsResultPost(paramsMap, allJsonStr);
			if (!csResult.isRequestOK()) {
				Log.e("submitECShowURL", "errrrr");
				return;
			}

			// 解析出
			String result = csResult.getResponseJson();
			JSONObject resultjson = new JSONObject(result);

			// getString throws if "url" is absent, which lands in the catch. An empty value
			// returns quietly.
			String url = resultjson.getString("url");

			if (TextUtils.isEmpty(url)) {
				return;
			}

			new HttpCommon(url).getResponseAsGet(ctx);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/** 为请求添加一些公共的字段 */
	public static void addGlobalRequestValue(HashMap<String, String> paramsMap, Context ctx, String jsonParams) {
		// A null map is a no-op, and a null body is signed as "" so the signature matches an empty
		// POST body.
		if (paramsMap == null) {
			// 不用继续
			return;
		}

		if (jsonParams == null) {
			jsonParams = "";
		}

		try {
			initBaseValue(ctx);
			// The session ID is always "", so it adds nothing to the signed string, but it is
			// still sent.
			String sessionID = "";
			int pid = HttpCommon.getPID(ctx);
			paramsMap.put("PID", pid + "");
			paramsMap.put("MT", MT);
			paramsMap.put("DivideVersion", HttpCommon.getApkVersion(ctx)); // 应用的版本号
			paramsMap.put("SupPhone", SupPhone);
			paramsMap.put("SupFirm", SupFirm);
			paramsMap.put("IMEI", IMEI);
			paramsMap.put("IMSI", IMSI);
			paramsMap.put("SessionId", sessionID);
			paramsMap.put("CUID", CUID);
			paramsMap.put("ProtocolVersion", ProtocolVersion);

			// PID+MT+ DivideVersion +SupPhone+SupFirm+IMEI+IMSI+
			// SessionId+CUID+ ProtocolVersion+JsonParams+KEY （顺序直接字符串相连无任何分隔符，
			// KEY为约定好的密钥）
			String sign = DigestUtil.md5Hex(pid + MT + HttpCommon.getApkVersion(ctx) + SupPhone + SupFirm + IMEI + IMSI
					+ sessionID + CUID + ProtocolVersion + jsonParams + REQUEST_KEY);
			paramsMap.put("Sign", sign);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void addGlobalRequestValueSmart(HashMap<String, String> paramsMap, Context ctx, String jsonParams) {
		if (paramsMap == null) {
			// 不用继续
			return;
		}

		if (jsonParams == null) {
			jsonParams = "";
		}

		try {
			initBaseValue(ctx);
			// Recomputed on every call, and the result also replaces the static NetMode read by
			// other code.
			if (CommonUtil.isWifiEnable(ctx)) {
				NetMode = "10";
			} else {
				NetMode = "30";
			}

			String terminalID = HttpCommon.getTerminalID(ctx);

			paramsMap.put("NetMode", NetMode);
			paramsMap.put("ProtocolVersion", SmartProtocolVersion);
			paramsMap.put("TerminalID", terminalID);

			// NetMode+ProtocolVersion+TerminalID+ JsonParams+ KEY（KEY为约定好的密钥）
			String data = NetMode + SmartProtocolVersion + terminalID + jsonParams + REQUEST_KEY_SMART;
			String sign = DigestUtil.md5Hex(data);
			paramsMap.put("Sign", sign);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds the registration body that initTerminalID posts. It returns null if anything throws,
	 * and the signer then treats that null as "".
	 */
	public static String getJSONObjectStr(Context ctx) {
		try {
			initBaseValue(ctx);
			JSONObject allJson = new JSONObject();
			allJson.put("SupPhone", SupPhone);
			allJson.put("SupFirm", SupFirm);
			allJson.put("Platform", 4);
			allJson.put("Channel", HttpCommon.getChannelID(ctx));
			allJson.put("DivideVersion", HttpCommon.getApkVersion(ctx));

			allJson.put("Duid", CUID);
			allJson.put("Pid", HttpCommon.getPID(ctx));
			allJson.put("Imsi", IMSI);
			allJson.put("Imei", IMEI);

			return allJson.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	// 公参里面的一些static类普通字段赋值，只在为空时赋值
	public static void initBaseValue(Context ctx) throws UnsupportedEncodingException {
		if (null == SupPhone) {
			SupPhone = HttpCommon.utf8URLencode(Build.MODEL);
		}
		if (null == SupFirm) {
			SupFirm = HttpCommon.utf8URLencode(android.os.Build.VERSION.RELEASE);
		}
		if (null == IMEI) {

			IMEI = HttpCommon.utf8URLencode(CommonUtil.getIMEI(ctx));
		}

		if (null == IMSI) {
			IMSI = HttpCommon.utf8URLencode(CommonUtil.getIMSI(ctx));
		}

		if (null == CUID) {
			CUID = URLEncoder.encode(CommonUtil.getCUID(ctx), "UTF-8");
		}

	}

	/**
	 * Its instance is set as the tag of the logo container built by the private
	 * addAdvertLogoAndCountdownView, which lets getLogoContainerView find that container again. V2
	 * containers are never tagged, so they are never found or reused.
	 */
	public static class AdvertLogoInfo {
		// 标记本视图是 广告LogoInfo
	}

	/**
	 * 添加或更新广告 Logo 和 倒计时视图
	 * 
	 */
	public static void addAdvertLogoAndCountdownView(Context ctx, FrameLayout mParent,
			AdvertSDKManager.AdvertInfo adverInfo, boolean hasCountDownView,
			AdvertSDKManager.CountdownCallBack mCallback) {
		// The ad fields are read before the null-parent check, so a null adverInfo still throws
		// even when mParent is null.
		String adLogoText = adverInfo.adLogoText;
		String adSourceIconUrl = adverInfo.adSourceIconUrl;

		if (mParent == null) {
			return;
		}

		// 获得 getTag 为 AdvertLogoInfo 的子视图，即 logoContainerView ；为空则重新添加
		final ViewGroup logoContainerView = getLogoContainerView(mParent);

		if (!TextUtils.isEmpty(adSourceIconUrl)) {
			ThreadUtil.executeMore(new Runnable() {

				@Override
				public void run() {
					// 此图 需要保存到SD卡目录下
					String rootDir = Environment.getExternalStorageDirectory() + "/sdkdata";
					File file = new File(rootDir);
					if (!file.isDirectory()) {
						file.mkdir();
					}

					rootDir = rootDir + "/ad";
					file = new File(rootDir);
					if (!file.isDirectory()) {
						file.mkdir();
					}

					String path = CommonUtil.url2path(adSourceIconUrl, rootDir + "/");
					// The icon is cached by a path derived from its URL, so a second ad with the
					// same icon skips the download.
					if (!new File(path).exists()) {
						CommonUtil.saveInternateImage(adSourceIconUrl, path);
					}

					if (logoContainerView != null) {
						// View changes must happen on the main thread, so the update is posted
						// there. The add path posts by itself.
						new Handler(ctx.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								updateAdvertLogoAndCountdownView(ctx, logoContainerView, mParent, adLogoText, path,
										mCallback);
							}
						});
					} else {
						addAdvertLogoAndCountdownView(ctx, mParent, adLogoText, path, hasCountDownView, mCallback);
					}
				}

			});

		} else {
			// 如果 logoContainerView 不为空， 更新其内容

			if (logoContainerView != null) {
				updateAdvertLogoAndCountdownView(ctx, logoContainerView, mParent, adLogoText, null, mCallback);

			} else {
				addAdvertLogoAndCountdownView(ctx, mParent, adLogoText, null, hasCountDownView, mCallback);
			}
		}
	}

	/**
	 * Returns the first child that is a ViewGroup tagged with AdvertLogoInfo, or null when none
	 * exists.
	 */
	private static ViewGroup getLogoContainerView(FrameLayout mParent) {
		try {
			int count = mParent.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = mParent.getChildAt(i);
				if (child.getTag() != null && (child.getTag() instanceof AdvertLogoInfo)
						&& (child instanceof ViewGroup)) {
					return (ViewGroup) child;

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	private static void updateAdvertLogoAndCountdownView(Context ctx, ViewGroup logoContainerView,
			FrameLayout mParent, String adLogoText, String picPath,
			final AdvertSDKManager.CountdownCallBack mCallback) {
		// 不再需要的 logo 或 文字视图要去掉，已有的则直接更新内容
		int count = logoContainerView.getChildCount();
		ArrayList<View> removeViewList = new ArrayList<View>();

		// The icon is shown only if the file really exists, so a failed download drops the logo
		// instead of showing an empty image.
		boolean needShowLogoView = (!TextUtils.isEmpty(picPath) && new File(picPath).exists());
		boolean needShowTextView = (!TextUtils.isEmpty(adLogoText));

		boolean hasUpdatedLogoView = false;
		boolean hasUpdatedTextView = false;

		for (int i = 0; i < count; i++) {
			View child = logoContainerView.getChildAt(i);
			if (child instanceof ImageView) {
				if (needShowLogoView) {
					hasUpdatedLogoView = true;
					((ImageView) child).setImageBitmap(BitmapFactory.decodeFile(picPath));

				} else {
					removeViewList.add(child);
				}
			}
			if (child instanceof TextView) {
				if (needShowTextView) {
					hasUpdatedTextView = true;
					((TextView) child).setText(adLogoText);
				} else {
					removeViewList.add(child);

				}
			}

		}

		for (View v : removeViewList) {
			if (v.getParent() != null) {
				((ViewGroup) v.getParent()).removeView(v);
			}
		}

		int containerH = CommonUtil.dip2px(ctx, 20);
		int containerMargin = CommonUtil.dip2px(ctx, 3); // 上下左右
		int textSize = 12;
		int textviewW = CommonUtil.dip2px(ctx, 35);
		int cdTextviewW = CommonUtil.dip2px(ctx, 25);

		// Size tiers follow the parent's height: up to 120dp is small, above 120dp up to 200dp is
		// medium, and above 200dp is large. For example, a 150dp parent gets a 25dp row and 14sp
		// text. A parent not yet laid out has height 0 and falls into the small tier.
		if (mParent.getHeight() > CommonUtil.dip2px(ctx, 120) && mParent.getHeight() <= CommonUtil.dip2px(ctx, 200)) {

			containerH = CommonUtil.dip2px(ctx, 25);
			containerMargin = CommonUtil.dip2px(ctx, 5);
			textSize = 14;
			textviewW = CommonUtil.dip2px(ctx, 40);
			cdTextviewW = CommonUtil.dip2px(ctx, 25);

		} else if (mParent.getHeight() > CommonUtil.dip2px(ctx, 200)) {
			containerH = CommonUtil.dip2px(ctx, 30);
			containerMargin = CommonUtil.dip2px(ctx, 10);
			textSize = 16;
			textviewW = CommonUtil.dip2px(ctx, 50);
			cdTextviewW = CommonUtil.dip2px(ctx, 30);

		}

		GradientDrawable gd = new GradientDrawable();
		gd.setColor(0x4c000000);
		gd.setCornerRadius(CommonUtil.dip2px(ctx, 2));

		// 布局结构：图在左，文在右
		if (!hasUpdatedLogoView && needShowLogoView) {

			ImageView mIv = new ImageView(ctx);
			Bitmap bmp = BitmapFactory.decodeFile(picPath);

			if (bmp != null) {
				mIv.setImageBitmap(bmp);
				mIv.setBackgroundDrawable(gd);

				int h = containerH;
				// Width keeps the bitmap's aspect ratio at the row height. For example, a 200x100
				// icon in a 60px row is 120px wide.
				int w = (int) (h * (bmp.getWidth() * 1.0f / bmp.getHeight()));

				RelativeLayout.LayoutParams mIvLayout = new RelativeLayout.LayoutParams(w, h);
				mIvLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				mIvLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

				logoContainerView.addView(mIv, mIvLayout);
			}

		}

		if (!hasUpdatedTextView && needShowTextView) {
			TextView mTv = new TextView(ctx);
			mTv.setText(adLogoText);
			mTv.setTextColor(Color.WHITE);
			mTv.setBackgroundDrawable(gd);
			mTv.setGravity(Gravity.CENTER);
			mTv.setTextSize(textSize);

			RelativeLayout.LayoutParams mTvLayout = new RelativeLayout.LayoutParams(textviewW, containerH);
			mTvLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			mTvLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			// The update path never adds a countdown, so the label stays flush right with no room
			// left for one.
			mTvLayout.setMargins(0, 0, 0, 0);
			logoContainerView.addView(mTv, mTvLayout);

		}

	}

	private static void addAdvertLogoAndCountdownView(final Context ctx, final FrameLayout mParent,
			final String adLogoText, final String picPath, final boolean hasCountDownView,
			final AdvertSDKManager.CountdownCallBack mCallback) {

		// Everything below runs on the main looper, so this can be called from the download worker
		// thread.
		final Handler mHandler = new Handler(ctx.getMainLooper());
		mHandler.post(new Runnable() {

			// These counters belong to this Runnable instance, so each added overlay runs its own
			// countdown.
			private int countDown = 3;
			private int countDownDelayed = 1000;

			@Override
			public void run() {

				int containerH = CommonUtil.dip2px(ctx, 20);
				int containerMargin = CommonUtil.dip2px(ctx, 3); // 上下左右
				int textSize = 12;
				int textviewW = CommonUtil.dip2px(ctx, 35);
				int cdTextviewW = CommonUtil.dip2px(ctx, 25);

				if (mParent.getHeight() > CommonUtil.dip2px(ctx, 120)
						&& mParent.getHeight() <= CommonUtil.dip2px(ctx, 200)) {

					containerH = CommonUtil.dip2px(ctx, 25);
					containerMargin = CommonUtil.dip2px(ctx, 5);
					textSize = 14;
					textviewW = CommonUtil.dip2px(ctx, 40);
					cdTextviewW = CommonUtil.dip2px(ctx, 25);

				} else if (mParent.getHeight() > CommonUtil.dip2px(ctx, 200)) {
					containerH = CommonUtil.dip2px(ctx, 30);
					containerMargin = CommonUtil.dip2px(ctx, 10);
					textSize = 16;
					textviewW = CommonUtil.dip2px(ctx, 50);
					cdTextviewW = CommonUtil.dip2px(ctx, 30);
				}

				GradientDrawable gd = new GradientDrawable();
				gd.setColor(0x4c000000);
				gd.setCornerRadius(CommonUtil.dip2px(ctx, 2));

				RelativeLayout logoContainer = new RelativeLayout(ctx);

				// 布局结构：图在左，文在右
				if (!TextUtils.isEmpty(picPath) && new File(picPath).exists()) {

					ImageView mIv = new ImageView(ctx);
					Bitmap bmp = BitmapFactory.decodeFile(picPath);

					if (bmp != null) {
						mIv.setImageBitmap(bmp);
						mIv.setBackgroundDrawable(gd);

						int h = containerH;
						int w = (int) (h * (bmp.getWidth() * 1.0f / bmp.getHeight()));

						RelativeLayout.LayoutParams mIvLayout = new RelativeLayout.LayoutParams(w, h);
						mIvLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						mIvLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

						logoContainer.addView(mIv, mIvLayout);
					}

				}

				if (!TextUtils.isEmpty(adLogoText)) {
					TextView mTv = new TextView(ctx);
					mTv.setText(adLogoText);
					mTv.setTextColor(Color.WHITE);
					mTv.setBackgroundDrawable(gd);
					mTv.setGravity(Gravity.CENTER);
					mTv.setTextSize(textSize);

					RelativeLayout.LayoutParams mTvLayout = new RelativeLayout.LayoutParams(textviewW, containerH);
					mTvLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					mTvLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

					// 有倒计时视图时，文字左移给倒计时留出位置
					mTvLayout.setMargins(0, 0, hasCountDownView ? CommonUtil.dip2px(ctx, 33) : 0, 0);
					logoContainer.addView(mTv, mTvLayout);

				}

				if (hasCountDownView) {
					TextView mCdTv = new TextView(ctx);
					// Shows "03" at first. The "0" prefix assumes single-digit values.
					mCdTv.setText("0" + countDown);
					mCdTv.setTextColor(Color.WHITE);
					mCdTv.setBackgroundDrawable(gd);
					mCdTv.setGravity(Gravity.CENTER);
					mCdTv.setTextSize(textSize);

					RelativeLayout.LayoutParams mTvLayout = new RelativeLayout.LayoutParams(cdTextviewW, containerH);
					mTvLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					mTvLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					logoContainer.addView(mCdTv, mTvLayout);

					countDownDelayed = 1000;
					countDown = 3;
					showCountdown(mHandler, mCdTv, mCallback);

				}

				// The row spans the parent's width at row height, with the margin on the left, top
				// and right only.
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						containerH);
				params.setMargins(containerMargin, containerMargin, containerMargin, 0);
				logoContainer.setTag(new AdvertLogoInfo());

				mParent.addView(logoContainer, params);

			}

			private void showCountdown(final Handler mHandler, final TextView mCdTv,
					final AdvertSDKManager.CountdownCallBack mCallback) {
				// Each tick reschedules itself. For example, "03" is shown, then "02" after 1s,
				// then "01" after another 1s, and the delay then drops to 500ms, so the callback
				// fires about 2.5s after start. The counters are reset before the callback.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						countDown--;
						if (countDown > 0) {
							mCdTv.setText("0" + countDown);

							if (countDown == 1) {
								countDownDelayed = 500;
							}

							showCountdown(mHandler, mCdTv, mCallback);

						} else {
							countDownDelayed = 1000;
							countDown = 3;
							if (mCallback != null) {
								mCallback.onCallback();
							}
						}
					}
				}, countDownDelayed);

			}

		});

	}

	/**
	 * Unlike the first variant, this never looks for or reuses an existing overlay, so each call
	 * adds new views. With no icon URL the empty path makes the builder skip the image.
	 */
	public static void addAdvertLogoAndCountdownViewV2(Context ctx, FrameLayout mParent,
			AdvertSDKManager.AdvertInfo adverInfo, AdvertSDKManager.CountdownCallBack mCountdownCallBack,
			AdvertSDKManager.SkipCallBack mSkipCallback, int adTextViewMarginBottom) {
		String adSourceIconUrl = adverInfo.adSourceIconUrl;
		String adLogoText = adverInfo.adLogoText;
		if (mParent == null) {
			return;
		}

		if (!TextUtils.isEmpty(adSourceIconUrl)) {
			ThreadUtil.executeMore(new Runnable() {

				@Override
				public void run() {
					String rootDir = Environment.getExternalStorageDirectory() + "/sdkdata";
					File file = new File(rootDir);
					if (!file.isDirectory()) {
						file.mkdir();
					}

					rootDir = rootDir + "/ad";
					file = new File(rootDir);
					if (!file.isDirectory()) {
						file.mkdir();
					}

					String path = CommonUtil.url2path(adSourceIconUrl, rootDir + "/");
					if (!new File(path).exists()) {
						CommonUtil.saveInternateImage(adSourceIconUrl, path);
					}
					// Called from the worker thread. This is allowed because the private builder
					// posts its view work to the main looper.
					addAdvertLogoAndCountdownViewV2(ctx, mParent, adLogoText, path, mCountdownCallBack, mSkipCallback,
							adTextViewMarginBottom);
				}

			});

		} else {
			addAdvertLogoAndCountdownViewV2(ctx, mParent, adLogoText, "", mCountdownCallBack, mSkipCallback,
					adTextViewMarginBottom);
		}
	}

	private static void addAdvertLogoAndCountdownViewV2(final Context ctx, final FrameLayout mParent,
			final String adText, final String picPath, final AdvertSDKManager.CountdownCallBack mCountdownCallBack,
			final AdvertSDKManager.SkipCallBack mSkipCallback, final int adTextViewMarginBottom) {

		final String skipText = "跳过 ";
		final Handler mHandler = new Handler(ctx.getMainLooper());
		mHandler.post(new Runnable() {

			private boolean skip = false;
			private int countDown = 3;
			private int countDownDelayed = 1000;

			@Override
			public void run() {
				int containerH = CommonUtil.dip2px(ctx, 20);
				int containerMargin = CommonUtil.dip2px(ctx, 3); // 上下左右
				int textSize = 12;
				int textviewW = CommonUtil.dip2px(ctx, 50);
				// Only two tiers here: parents taller than 200dp get the larger row and text, and
				// all others get the small one.
				if (mParent.getHeight() > CommonUtil.dip2px(ctx, 200)) {
					containerH = CommonUtil.dip2px(ctx, 30);
					containerMargin = CommonUtil.dip2px(ctx, 10);
					textSize = 14;
					textviewW = CommonUtil.dip2px(ctx, 60);
				}

				RelativeLayout logoContainer = new RelativeLayout(ctx);

				if (!TextUtils.isEmpty(picPath) && new File(picPath).exists()) {

					ImageView mIv = new ImageView(ctx);
					Bitmap bmp = BitmapFactory.decodeFile(picPath);

					if (bmp != null) {
						mIv.setImageBitmap(bmp);
						mIv.setBackgroundDrawable(getBgDrawable(0x4c000000));

						int h = containerH;
						int w = (int) (h * (bmp.getWidth() * 1.0f / bmp.getHeight()));

						RelativeLayout.LayoutParams mIvLayout = new RelativeLayout.LayoutParams(w, h);
						mIvLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						mIvLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

						logoContainer.addView(mIv, mIvLayout);
					}
				}

				countDownDelayed = 1000;
				countDown = 3;
				String countDownText = skipText + countDown;
				final TextView skipAndCountDownTv = new TextView(ctx);
				skipAndCountDownTv.setText(countDownText);
				skipAndCountDownTv.setTextColor(Color.WHITE);
				skipAndCountDownTv.setBackgroundDrawable(getBgDrawable(0x4c000000));
				skipAndCountDownTv.setGravity(Gravity.CENTER);
				skipAndCountDownTv.setTextSize(textSize);
				RelativeLayout.LayoutParams mTvLayout = new RelativeLayout.LayoutParams(textviewW, containerH);
				mTvLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				mTvLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				logoContainer.addView(skipAndCountDownTv, mTvLayout);
				// Ticks are scheduled before the click listener exists, but both run on the main
				// looper, so no tick can run before setup finishes.
				showCountdown(mHandler, skipAndCountDownTv, mCountdownCallBack);
				skipAndCountDownTv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The flag stops the next scheduled tick, so after a skip the countdown
						// callback never fires. mSkipCallback must be non-null by the time the
						// view is clicked.
						skip = true;
						mSkipCallback.onCallback();
					}
				});

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						containerH);

				params.setMargins(containerMargin, containerMargin, containerMargin, 0);
				mParent.addView(logoContainer, params);

				if (!TextUtils.isEmpty(adText)) {
					TextView adTv = new TextView(ctx);
					adTv.setText(adText);
					adTv.setTextColor(Color.WHITE);
					adTv.setBackgroundDrawable(getBgDrawable(0x33000000));
					adTv.setGravity(Gravity.CENTER);
					adTv.setTextSize(12);
					int width = CommonUtil.dip2px(ctx, 30);
					int height = CommonUtil.dip2px(ctx, 20);
					FrameLayout.LayoutParams adTextViewLayout = new FrameLayout.LayoutParams(width, height);
					// Places the label at the bottom-right by margin. For example, on a
					// 1080x1920px parent at density 3 with adTextViewMarginBottom 100, the 90x60px
					// label gets left 990 and top 1760. This relies on the parent already having
					// its size.
					int leftMargin = mParent.getWidth() - width;
					int topMargin = mParent.getHeight() - height - adTextViewMarginBottom;
					adTextViewLayout.setMargins(leftMargin, topMargin, 0, 0);
					mParent.addView(adTv, adTextViewLayout);
				}
			}

			private GradientDrawable getBgDrawable(int color) {
				GradientDrawable gd = new GradientDrawable();
				gd.setColor(color);
				gd.setCornerRadius(CommonUtil.dip2px(ctx, 2));
				return gd;
			}

			private void showCountdown(final Handler mHandler, final TextView mCdTv,
					final AdvertSDKManager.CountdownCallBack mCallback) {
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// Checked before decrementing, so a skip between ticks leaves the last
						// number shown and schedules nothing more.
						if (skip) {
							return;
						}

						countDown--;
						// Counts "跳过 3", "跳过 2", "跳过 1", "跳过 0" at 1s steps. The callback runs
						// when 0 is shown, about 3s after start, and scheduling stops there.
						if (countDown >= 0) {
							mCdTv.setText(skipText + countDown);
							if (countDown == 0) {
								if (mCallback != null) {
									mCallback.onCallback();
								}
								return;
							}
							showCountdown(mHandler, mCdTv, mCallback);
						}
					}
				}, countDownDelayed);
			}
		});
	}

}
