/*
 * Requests ads from one fixed HTTP endpoint and turns the AdList in the reply into AdvertInfo
 * records. The request carries a JSON body describing the device and placement. getAdvertInfos
 * builds the body through get9001Data, which adds the common values and an MD5 Sign through
 * addGlobalRequestValue before posting. init and the event methods forward to AdvertSDKManager,
 * with show and click passing a null Handler.
 */
package com.solvelia.ad.hw;

import android.content.Context;
import android.graphics.Rect;
import android.provider.Settings;
import android.text.TextUtils;

import com.solvelia.ad.AdvertRequestHandler;
import com.solvelia.ad.AdvertSDKManager;
import com.solvelia.ad.AdvertSDKManager.AdvertInfo;
import com.felink.sdk.common.CommonUtil;
import com.felink.sdk.common.DigestUtil;
import com.felink.sdk.common.HttpCommon;
import com.felink.sdk.common.ServerResultHeader;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HwAdvertSDKManager {

	/**
	 * get9001Data posts every request to this address.
	 */
	public static final String AD_HW_URL = "https://ad.launcher.example/action.ashx/otheraction/9001";
	/**
	 * Appended last to the text hashed into Sign; it is never put into the request map itself.
	 */
	public static final String REQUEST_KEY = "REQUEST_KEY_PLACEHOLDER";

	/**
	 * 初始化广告接口参数（context上下文建议传：ApplicationContext）
	 * 
	 * @param ctx
	 * @param pid
	 * @param channelType
	 */
	public static void init(Context ctx, int pid, String channelType) {
		AdvertSDKManager.init(ctx, pid, channelType);
	}

	/**
	 * 获取广告数据，position:所需请求的广告位标识，countryCode:所需 要投放广告的国家
	 * 
	 * @param ctx
	 * @param position
	 * @param countryCode
	 * @param channelType
	 * 
	 * @return 广告数据列表，失败时为空列表
	 */
	public static List<AdvertInfo> getAdvertInfos(Context ctx, String position,
			String countryCode, String channelType) {
		// Every failure path returns this list and never null: an empty reply, a missing AdList or
		// bad JSON. An exception partway through the loop keeps the ads already parsed.
		List<AdvertInfo> list = new ArrayList<AdvertInfo>();
		try {
			int[] wh = CommonUtil.getScreenWH(ctx);
			// Sends the screen size as the wanted image size; get9001Data leaves out any value
			// that is not positive.
			String responseJson = get9001Data(ctx, position, wh[0], wh[1],
					countryCode, channelType);
			if (TextUtils.isEmpty(responseJson)) {
				return list;
			}
			JSONObject responseObj = new JSONObject(responseJson);
			JSONArray listJson = responseObj.optJSONArray("AdList");
			if (listJson == null) {
				return list;
			}

			for (int i = 0; i < listJson.length(); i++) {
				JSONObject jsonData = listJson.getJSONObject(i);
				AdvertInfo adItem = new AdvertInfo();
				adItem.id = jsonData.optInt("AdId");
				// Pairs the ad id with its index in this reply. For example, ad 57 in third place
				// gives "57_2".
				adItem.showId = adItem.id + "_" + i;
				// Pairs the ad id with the current time in milliseconds. Fetching the same ad
				// again gives a new eventId, so AdvertSDKManager reports its show again. Two ads
				// with one id parsed in the same millisecond share an eventId, and only the first
				// show is sent.
				adItem.eventId = adItem.id + "_" + System.currentTimeMillis();
				adItem.sourceId = jsonData.optInt("SourceID");
				adItem.pos = jsonData.optInt("Position");
				// optString fills a missing key with an empty string rather than null, so text
				// fields set here are never null.
				adItem.name = jsonData.optString("Title");
				adItem.desc = jsonData.optString("Desc");
				adItem.height = jsonData.optInt("Height");
				adItem.width = jsonData.optInt("Width");
				adItem.albumIconUrl = jsonData.optString("AlbumIconUrl");
				adItem.taskId = jsonData.optString("TaskId");
				adItem.userBenefit = jsonData.optString("UserBenefit");
				adItem.adResType = jsonData.optInt("AdResType");
				adItem.picUrl = jsonData.optString("ImgUrl");
				adItem.actionIntent = jsonData.optString("Action");
				adItem.linkUrl = jsonData.optString("LinkUrl");
				// Reads ShowTime as an int and widens it into the long; a missing key gives 0.
				adItem.splashTime = jsonData.optInt("ShowTime");
				adItem.endTime = jsonData.optString("EndTime");

				String area = jsonData.optString("ActionArea");
				if (!TextUtils.isEmpty(area)) {
					try {
						// Expects left,top,right,bottom with spaces removed. For example, "0, 100,
						// 720, 1180" becomes Rect(0,100,720,1180). Fewer than four parts or
						// non-numeric text throws and is caught, which leaves actionArea null
						// while the ad is still added.
						String[] array = area.replaceAll(" ", "").split(",");
						adItem.actionArea = new Rect(
								Integer.valueOf(array[0]),
								Integer.valueOf(array[1]),
								Integer.valueOf(array[2]),
								Integer.valueOf(array[3]));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				adItem.type = jsonData.optInt("AdType");
				adItem.showUrl = jsonData.optString("ShowUrl");
				adItem.clickUrl = jsonData.optString("ClickUrl");
				adItem.trackUrl = jsonData.optString("TrackUrl");
				adItem.passBack = jsonData.optString("PassBack");
				adItem.opt = jsonData.optString("Opt");
				adItem.rate = jsonData.optString("Rate");
				adItem.iconUrl = jsonData.optString("IconUrl");
				list.add(adItem);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 广告SHOW事件，AdInfo:getAdvertInfos返回的广告实体
	 * 
	 * @param context
	 * @param adverInfo
	 */
	public static void submitShowEvent(Context context, AdvertInfo adverInfo) {
		// Passes a null Handler, so the show report has no application handler to notify.
		AdvertSDKManager.submitShowEvent(context, null, adverInfo);
	}

	/**
	 * 广告点击事件，AdInfo:getAdvertInfos返回的广告实体
	 * 
	 * @param context
	 * @param adverInfo
	 */
	public static void submitClickEvent(Context context, AdvertInfo adverInfo) {
		AdvertSDKManager.submitClickEvent(context, null, adverInfo);
	}

	/**
	 * 广告开始下载事件，AdInfo:getAdvertInfos返回的广告实体 sPackageName:广告下载应用的包名
	 * 
	 * @param context
	 * @param adverInfo
	 * @param pkgName
	 */
	public static void submitStartDownloadEvent(Context context,
			AdvertInfo adverInfo, String pkgName) {
		AdvertSDKManager.submitStartDownloadEvent(context, adverInfo, pkgName);
	}

	/**
	 * 广告下载完成事件，AdInfo:getAdvertInfos返回的广告实体 sPackageName:广告下载应用的包名
	 * 
	 * @param context
	 * @param adverInfo
	 * @param pkgName
	 */
	public static void submitFinishDownloadEvent(Context context,
			AdvertInfo adverInfo, String pkgName) {
		AdvertSDKManager.submitFinishDownloadEvent(context, adverInfo, pkgName);
	}

	/**
	 * 广告下载安装事件，AdInfo:getAdvertInfos返回的广告实体 sPackageName:广告下载应用的包名
	 * 
	 * @param context
	 * @param adverInfo
	 * @param pkgName
	 */
	public static void submitInstallAppEvent(Context context,
			AdvertInfo adverInfo, String pkgName) {
		AdvertSDKManager.submitInstallAppEvent(context, adverInfo, pkgName);
	}

	/**
	 * 广告启动打开事件，AdInfo:getAdvertInfos返回的广告实体 sPackageName:广告下载应用的包名
	 * 
	 * @param context
	 * @param adverInfo
	 * @param pkgName
	 */
	public static void submitInvokeAppEvent(Context context,
			AdvertInfo adverInfo, String pkgName) {
		AdvertSDKManager.submitInvokeAppEvent(context, adverInfo, pkgName);
	}

	/**
	 * 获取广告数据的回调
	 */
	public interface GetAdDataCallBack {
		public void onCallback(List<AdvertInfo> adverts);
	}

	/**
	 * Builds the JSON body, posts it together with the signed common values, and returns the reply
	 * text. It returns null when the request is not OK, which getAdvertInfos treats like an empty
	 * reply.
	 */
	private static String get9001Data(Context ctx, String pos, int width,
			int height, String countryCode, String channelType)
			throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("Position", pos);
		// Leaves out Width and Height when they are zero or negative.
		if (width > 0) {
			jsonObject.put("Width", width);
		}
		if (height > 0) {
			jsonObject.put("Height", height);
		}
		jsonObject.put("gpid", "");
		String aid = Settings.System.getString(ctx.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// A missing id is sent as an empty string rather than dropping the key.
		jsonObject.put("aid", null == aid ? "" : aid);
		jsonObject.put("locale",
				ctx.getResources().getConfiguration().locale.getLanguage());
		jsonObject.put("ua", HttpCommon.getUserAgent(ctx));
		jsonObject.put("orientation", 1);
		jsonObject.put("connecttype", AdvertRequestHandler.getNetMode(ctx));
		jsonObject.put("carrier", CommonUtil.getCarrier(ctx));
		jsonObject.put("mac", CommonUtil.getMAC(ctx));
		jsonObject.put("countrycode", countryCode);
		jsonObject.put("ShowChannel", channelType);

		try {
			// Any failure to get the advertising id info is caught, and gadid and gldnt are then
			// simply left out of the body.
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
			jsonObject.put("gadid", adInfo.getId());
			jsonObject.put("gldnt", adInfo.isLimitAdTrackingEnabled() ? 1 : 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The same string is hashed into Sign and posted as the body, so the two always agree.
		String jsonParams = jsonObject.toString();
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		HwAdvertSDKManager.addGlobalRequestValue(paramsMap,
				ctx.getApplicationContext(), jsonParams);
		HttpCommon httpCommon = new HttpCommon(AD_HW_URL);
		ServerResultHeader csResult = httpCommon.getResponseAsCsResultPost(
				paramsMap, jsonParams);
		if (!csResult.isRequestOK()) {
			return null;
		}
		return csResult.getResponseJson();
	}

	/**
	 * Fills the common values and Sign into paramsMap. A null map does nothing. An exception
	 * leaves the map partly filled, possibly without Sign.
	 */
	private static void addGlobalRequestValue(
			HashMap<String, String> paramsMap, Context ctx, String jsonParams) {
		if (paramsMap == null) {
			return;
		}
		if (jsonParams == null) {
			// A null body is hashed as an empty string.
			jsonParams = "";
		}
		try {
			// Loads the static device values before they are read below.
			AdvertRequestHandler.initBaseValue(ctx);
			String sessionID = "";
			// 公共参数
			int pid = HttpCommon.getPID(ctx);
			String language = ctx.getResources().getConfiguration().locale
					.getLanguage();
			String channelID = HttpCommon.getChannelID(ctx);
			paramsMap.put("PID", pid + "");
			paramsMap.put("MT", AdvertRequestHandler.MT);
			paramsMap.put("DivideVersion",
					HttpCommon.getApkVersion(ctx));
			paramsMap.put("SupPhone", AdvertRequestHandler.SupPhone);
			paramsMap.put("SupFirm", AdvertRequestHandler.SupFirm);
			paramsMap.put("IMEI", AdvertRequestHandler.IMEI);
			paramsMap.put("IMSI", AdvertRequestHandler.IMSI);
			paramsMap.put("SessionId", sessionID);
			paramsMap.put("CUID", AdvertRequestHandler.CUID);
			paramsMap.put("ProtocolVersion", AdvertRequestHandler.ProtocolVersion);
			paramsMap.put("ChannelID", channelID);
			paramsMap.put("Language", language);
			// Sign is the MD5 hex of the values put above, joined in this order with no
			// separators, followed by the body and REQUEST_KEY. Any map value that differs from
			// the one hashed here makes Sign disagree with the map.
			String sign = DigestUtil.md5Hex(pid
					+ AdvertRequestHandler.MT
					+ HttpCommon.getApkVersion(ctx)
					+ AdvertRequestHandler.SupPhone
					+ AdvertRequestHandler.SupFirm
					+ AdvertRequestHandler.IMEI
					+ AdvertRequestHandler.IMSI
					+ sessionID
					+ AdvertRequestHandler.CUID
					+ AdvertRequestHandler.ProtocolVersion
					+ channelID
					+ language
					+ jsonParams + REQUEST_KEY);
			paramsMap.put("Sign", sign);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
