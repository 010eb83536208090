/*
 * Fetches adverts from a server, sends billing and distribution events for them, and draws a logo
 * and countdown bar over a shown advert. get9004Data posts a JSON request, and getAdvertInfos_9004
 * turns each returned entry into one AdvertInfo per image/action pair. Every upload builds a JSON
 * body, has addGlobalRequestValue or addGlobalRequestValueSmart add signed parameters, then calls
 * HttpCommon. Device fields sit in static strings that initBaseValue fills once and every request
 * shares. Charge events also need a terminal ID, which initTerminalID registers before the first
 * one is sent.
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

import com.solvelia.ad.AdvertSDKManager.AdvertInfo;
import com.solvelia.ad.AdvertSDKManager.CountdownCallBack;
import com.felink.sdk.common.CommonUtil;
import com.felink.sdk.common.DigestUtil;
import com.felink.sdk.common.HttpCommon;
import com.felink.sdk.common.ServerResultHeader;
import com.felink.sdk.common.ThreadUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * sdk广告请求处理类
 */
public class AdvertRequestHandler {


    /**
     * Only get9004Data posts to this address; the response carries the AdList that
     * getAdvertInfos_9004 parses.
     */
    public static final String AD_URL = "https://ad.adserver.example/action.ashx/otheraction/9004"; //广告url
    /**
     * Only UPLOAD_TERMINAL_INFO_URL is built from this base in this class.
     */
    private static final String UPLOAD_SITE = "https://stat.adserver.example";//统计

    /**
     * 技术状态上报：注册
     */
    private static final String UPLOAD_TERMINAL_INFO_URL = UPLOAD_SITE + "/action/commonaction/7";

    /**
     * SP渠道分发上报
     */
    private static final String UPLOAD_APP_DISTRIBUTION_SP_URL = "https://dist.adserver.example/action.ashx/distributeaction/5002";

    /**
     * The server answers with a further url, which submitECShowURL then requests with GET.
     */
    private static final String GET_EC_SHOW_URL = "https://dist.adserver.example/action.ashx/otheraction/9031";


    /**
     * Sent as the locale by getAdvertInfos_9004 and as Lang by submitECShowURL.
     */
    private static final String LOCALE = "zh";
    /**
     * Sent as StatType by submitAppDistributionEvent, one code per public wrapper.
     */
    private static final int DOWNLOAD_TYPE_START = 1;// 开始下载
    private static final int DOWNLOAD_TYPE_FINISH = 4;// 下载完成
    private static final int DOWNLOAD_TYPE_INSTALL = 5;// 安装
    private static final int DOWNLOAD_TYPE_INVOKE = 10;// 应用调用
    /**
     * Sent as StatType by submitChargeEvent. SHOW and CLICK also send ResType 1 and the others
     * send 2, and each of the first three picks which per-ad url gets the event.
     */
    private static final int CHARGE_TYPE_SHOW = 1;//上报类型：展示
    private static final int CHARGE_TYPE_CLICK = 2;//上报类型：点击
    private static final int CHARGE_TYPE_DOWNLOAD_FINISH = 3;//上报类型：下载完成
    private static final int CHARGE_TYPE_ACTIVATE = 4;//上报类型：激活

    /**
     * Separator inside ImgUrl and Action, so "a.png##b.png" with "x##y" gives two AdvertInfo items
     * from one server entry.
     */
    public static final String MULTI_LOADING_SPLIT = "##";
    /**
     * Sent as a parameter and also hashed into Sign by addGlobalRequestValue, so it must match on
     * both.
     */
    public static final String MT = "4";
    public static String DivideVersion;
    /**
     * Filled lazily by initBaseValue with URL-encoded values. Null means not yet read; once set, a
     * value is reused by every request and signature in the process.
     */
    public static String SupPhone;
    public static String SupFirm;
    public static String IMEI;
    public static String IMSI;
    public static String CUID;
    /**
     * Overwritten on every addGlobalRequestValueSmart call ("10" on Wi‑Fi, "30" otherwise); the
     * initial "0" is never sent by the shown code.
     */
    public static String NetMode = "0";
    /**
     * ProtocolVersion is sent and signed by addGlobalRequestValue. REQUEST_KEY is appended last to
     * the Sign input and is never placed in the parameters.
     */
    public static final String ProtocolVersion = "3.0"; //服务端请求协议版本
    public static final String REQUEST_KEY = "YOUR_REQUEST_KEY";
    /**
     * The version and key pair used only by addGlobalRequestValueSmart, which serves charge events
     * and terminal registration.
     */
    public static final String SmartProtocolVersion = "1.1"; // 上报接口协议版本
    public static final String REQUEST_KEY_SMART = "YOUR_SMART_REQUEST_KEY";

    /**
     * 请求广告
     */
    public static String get9004Data(Context ctx, String pos, int width,
                                     int height, String local) throws JSONException {
        // A width or height of 0 or less leaves that key out of the request instead of sending the
        // value.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Position", pos);
        if (width > 0) {
            jsonObject.put("Width", width);
        }

        if (height > 0) {
            jsonObject.put("Height", height);
        }
        jsonObject.put("AdPolicyVersion", 1);
        jsonObject.put("gpid", "");

        // A missing Android ID is sent as an empty string so that "aid" is always present in the
        // body.
        String aid = Settings.System.getString(
                ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (aid == null) {
            aid = "";
        }

        jsonObject.put("aid", aid);
        jsonObject.put("locale", local);
        jsonObject.put("ua", HttpCommon.getUserAgent(ctx));

        jsonObject.put("orientation", 1);// 非竖版都传0,也就是说可能是是横版或方版.1是竖版
        // Uses the 2/5 codes from getNetMode, not the 10/30 codes that addGlobalRequestValueSmart
        // sends as NetMode.
        jsonObject.put("connecttype", getNetMode(ctx));
        jsonObject.put("carrier", CommonUtil.getCarrier(ctx));
        jsonObject.put("mac", CommonUtil.getMAC(ctx));

        // The same string is both the post body and the input to Sign, so nothing may be added to
        // jsonObject after this point.
        String jsonParams = jsonObject.toString();
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        addGlobalRequestValue(paramsMap, ctx.getApplicationContext(), jsonParams);

        HttpCommon httpCommon = new HttpCommon(AD_URL);
        ServerResultHeader csResult = httpCommon.getResponseAsCsResultPost(
                paramsMap, jsonParams);

        // Returns null on any failed request; getAdvertInfos_9004 treats null and an empty
        // response alike.
        if (!csResult.isRequestOK()) {
            return null;
        }

        return csResult.getResponseJson();
    }

    /**
     * Returns 5 only when a network is up and Wi‑Fi is not enabled. Wi‑Fi, no network and any
     * exception all give 2.
     */
    public static int getNetMode(Context context) {
        int netMode = 2;// Network type unknow.
        try {
            if (CommonUtil.isNetworkAvailable(context)) {
                if (!CommonUtil.isWifiEnable(context)) {
                    // not wifi
                    netMode = 5;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return netMode;
    }

    /**
     * Never returns null. Any parse error ends the scan but keeps the items already added, so a
     * bad third entry still returns the first two.
     */
    public static List<AdvertInfo> getAdvertInfos_9004(Context ctx, String pos,
                                                       int width, int height) {
        List<AdvertInfo> list = new ArrayList<AdvertInfo>();
        AdvertInfo adItem;
        try {
            String responseJson = get9004Data(ctx, pos, width, height, LOCALE);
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
                String imgUrls = jsonData.optString("ImgUrl");
                String actions = jsonData.optString("Action");
                // Entries whose image and action counts differ are skipped whole: "a##b" with "x"
                // yields nothing. An entry with both fields empty splits to [""] each and gives
                // one item with an empty picUrl.
                String[] adUrlArray = imgUrls.split(MULTI_LOADING_SPLIT);
                String[] actionArray = actions.split(MULTI_LOADING_SPLIT);
                if (adUrlArray.length != actionArray.length) {
                    continue;
                }

                for (int j = 0; j < actionArray.length; j++) {
                    adItem = new AdvertInfo();
                    adItem.id = jsonData.optInt("AdId");
                    adItem.showId = adItem.id + "_" + j;
                    // The timestamp is read per item, so items built in the same millisecond share
                    // an eventId while showId stays distinct (id_0, id_1).
                    adItem.eventId = adItem.id + "_" + System.currentTimeMillis();
                    adItem.sourceId = jsonData.optInt("SourceID");
                    adItem.pos = jsonData.optInt("Position");
                    adItem.name = jsonData.optString("Title");
                    adItem.desc = jsonData.optString("Desc");
                    adItem.height = jsonData.optInt("Height");
                    adItem.width = jsonData.optInt("Width");
                    adItem.albumIconUrl = jsonData.optString("AlbumIconUrl");
                    adItem.taskId = jsonData.optString("TaskId");
                    adItem.userBenefit = jsonData.optString("UserBenefit");
                    adItem.adResType = jsonData.optInt("AdResType");
                    adItem.picUrl = adUrlArray[j];

                    if (actionArray[j].startsWith("h5://")) {
                        JSONObject json = new JSONObject(actionArray[j].replace("h5://", ""));
                        adItem.h5Url = json.optString("url");
                        // The decoded bytes become a String in the platform default charset.
                        adItem.h5Data = new String(Base64.decode(json.optString("data"), Base64.DEFAULT));
                    } else if (actionArray[j].startsWith("jscontextcode://")) {
                        JSONObject codeJson = new JSONObject(actionArray[j].replace("jscontextcode://", ""));
                        adItem.inmobiContextCode = new String(Base64.decode(codeJson.optString("js"), Base64.DEFAULT));
                        adItem.inmobiShowAction = codeJson.optString("showAction");
                        adItem.inmobiClickAction = codeJson.optString("clickAction");
                        adItem.actionIntent = jsonData.optString("LinkUrl");
                    } else {
                        adItem.actionIntent = actionArray[j];
                        adItem.linkUrl = jsonData.optString("LinkUrl");
                    }

                    // These fields are read the same way for every form of action above.
                    adItem.splashTime = jsonData.optInt("ShowTime");
                    adItem.endTime = jsonData.optString("EndTime");
                    // ActionArea is "left,top,right,bottom" with spaces dropped, so "10, 20, 110,
                    // 220" becomes Rect(10,20,110,220). Fewer than four parts or a non-number is
                    // caught here, which leaves actionArea unset but keeps the item.
                    String area = jsonData.optString("ActionArea");
                    if (!TextUtils.isEmpty(area)) {
                        try {
                            String[] array = area.replaceAll(" ", "").split(",");
                            adItem.actionArea = new Rect(Integer.valueOf(array[0]),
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
                    adItem.adLogoText = jsonData.optString("AdWordLogo");
                    adItem.adSourceIconUrl = jsonData.optString("AdSrcLogo");
                    adItem.opt = jsonData.optString("Opt");
                    list.add(adItem);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return list;
    }

    /**
     * 上报 ：展示
     */
    public static void submitChargeShowEvent(Context ctx,AdvertInfo adverInfo) {
        submitChargeEvent(ctx, adverInfo, CHARGE_TYPE_SHOW);
    }

    /**
     * These wrappers only fix the StatType. The requests run on the caller's thread and the result
     * is read directly, so the caller waits for every request.
     */
    public static void submitChargeClickEvent(Context ctx,AdvertInfo adverInfo) {
        submitChargeEvent(ctx, adverInfo, CHARGE_TYPE_CLICK);
    }
    public static void submitChargeDownloadFinishEvent(Context ctx,AdvertInfo adverInfo) {
        submitChargeEvent(ctx, adverInfo, CHARGE_TYPE_DOWNLOAD_FINISH);
    }
    public static void submitChargeAppInvokeEvent(Context ctx,AdvertInfo adverInfo) {
        submitChargeEvent(ctx, adverInfo, CHARGE_TYPE_ACTIVATE);// 上报：激活
    }

    /**
     * 计费事件上报：展示、点击、下载完成、激活
     */
    private static void submitChargeEvent(Context ctx, AdvertInfo adverInfo,
                                          int type) {
        try {
            // Registers a terminal when none is stored. If registration fails, the stored ID stays
            // empty and the event is dropped by the check below.
            initTerminalID(ctx);

            if (TextUtils.isEmpty(HttpCommon.getTerminalID(ctx))) {
                return;
            }

            // Both ResID and SourceID carry sourceId; submitAppDistributionEvent sends the advert
            // id as ResId instead.
            JSONObject allJson = new JSONObject();
            allJson.put("Position", adverInfo.pos);
            allJson.put("ResID", adverInfo.sourceId);

            if (type == CHARGE_TYPE_SHOW || type == CHARGE_TYPE_CLICK) {
                allJson.put("ResType", 1);
            } else {
                allJson.put("ResType", 2);
            }

            allJson.put("Identifier", "");
            allJson.put("SourceID", adverInfo.sourceId);
            allJson.put("StatType", type);
            allJson.put("PassBack", adverInfo.passBack);// 后台返回的透传
            allJson.put("Opt", adverInfo.opt);
            allJson.put("idfa", "");
            allJson.put("gpid", "");
            allJson.put("mac", CommonUtil.getMAC(ctx));
            String aid = Settings.System.getString(
                    ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (aid == null) {
                aid = "";
            }
            allJson.put("aid", aid);

            String allJsonStr = allJson.toString();

            HashMap<String, String> paramsMap = new HashMap<String, String>();
            // Signed with the Smart scheme, which hashes in the terminal ID obtained above.
            addGlobalRequestValueSmart(paramsMap, ctx, allJsonStr);

            String submitChargeUrl = null;
            // CHARGE_TYPE_ACTIVATE matches none of these branches, so those events leave the url
            // null and end at the next check.
            if (type == CHARGE_TYPE_SHOW && !TextUtils.isEmpty(adverInfo.showUrl)) {
                submitChargeUrl = adverInfo.showUrl;
            } else if (type == CHARGE_TYPE_CLICK && !TextUtils.isEmpty(adverInfo.clickUrl)) {
                submitChargeUrl = adverInfo.clickUrl;
            } else if (type == CHARGE_TYPE_DOWNLOAD_FINISH && !TextUtils.isEmpty(adverInfo.trackUrl)) {
                submitChargeUrl = adverInfo.trackUrl;
            }

            if (TextUtils.isEmpty(submitChargeUrl)) {
                return;
            }

            // A url field may list several targets separated by ';'. "u1;u2" sends the same body
            // to each in turn, and an exception on one skips the rest.
            String[] urls = submitChargeUrl.split(";");
            for (String url : urls) {
                HttpCommon httpCommon = new HttpCommon(url);
                // Chosen per advert from its Opt field. GET requests carry neither the body nor
                // the signed parameters.
                if (isPostSubmit(adverInfo.opt)) {
                    ServerResultHeader csResult = httpCommon.getResponseAsCsResultPostSmart(
                            paramsMap, allJsonStr, SmartProtocolVersion);
                    if (!csResult.isRequestOK()) {
                        Log.e("submitEvent", "err");
                    }
                    // A post that timed out is sent exactly once more, and the result of that
                    // retry is not checked.
                    if (csResult.isTimeOut()) {
                        httpCommon.getResponseAsCsResultPostSmart(
                                paramsMap, allJsonStr, SmartProtocolVersion);
                    }
                } else {
                    httpCommon.getResponseAsGet(ctx);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false only when Opt parses as JSON whose CallBackMethod is exactly "Get" or "get".
     * "GET", empty Opt and unparsable Opt all give true, which means POST.
     */
    private static boolean isPostSubmit(String opt) {
        try {
            if (TextUtils.isEmpty(opt)) {// 置空的话一律post
                return true;
            }

            JSONObject optJson = new JSONObject(opt);
            String method = optJson.optString("CallBackMethod");
            if (method.equals("Get") || method.equals("get")) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 应用分发上报：开始下载、下载完成、安装、调用
     */
    public static void submitAppDownloadStartEvent(Context ctx,AdvertInfo adverInfo,String pkgName) {
        submitAppDistributionEvent(ctx, adverInfo,DOWNLOAD_TYPE_START,pkgName);
    }
    public static void submitAppDownloadFinishEvent(Context ctx,AdvertInfo adverInfo,String pkgName) {
        submitAppDistributionEvent(ctx, adverInfo,DOWNLOAD_TYPE_FINISH,pkgName);
    }
    public static void submitAppInstallEvent(Context ctx,AdvertInfo adverInfo,String pkgName) {
        submitAppDistributionEvent(ctx, adverInfo, DOWNLOAD_TYPE_INSTALL,pkgName);
    }
    public static void submitAppInvokeEvent(Context ctx,AdvertInfo adverInfo,String pkgName) {
        submitAppDistributionEvent(ctx, adverInfo, DOWNLOAD_TYPE_INVOKE,pkgName);
    }
    /**
     * SP渠道分发上报
     */
    private static void submitAppDistributionEvent(Context ctx,
                                                   AdvertInfo adverInfo, int type,String pkgName) {
        try {
            JSONObject allJson = new JSONObject();
            // SP is 2100 plus the slot position, so position 5 sends 2105.
            allJson.put("SP", 2100 + adverInfo.pos);
            // The key spelling stands as written; changing it changes the body the server
            // receives.
            allJson.put("Indentifier", TextUtils.isEmpty(pkgName) ? "" : pkgName); // 包名
            allJson.put("StatType", type);
            allJson.put("ResId", adverInfo.id);
            allJson.put("SourceID", adverInfo.sourceId);
            String allJsonStr = allJson.toString();

            HashMap<String, String> paramsMap = new HashMap<String, String>();
            // Uses the older signing with ProtocolVersion "3.0", so unlike charge events this
            // needs no terminal ID.
            addGlobalRequestValue(paramsMap, ctx, allJsonStr);

            HttpCommon httpCommon = new HttpCommon(
                    UPLOAD_APP_DISTRIBUTION_SP_URL);

            ServerResultHeader csResult = httpCommon.getResponseAsCsResultPost(
                    paramsMap, allJsonStr);
            if (!csResult.isRequestOK()) {
                Log.e("submitAppDistributionEvent", "errrrr");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 技术状态上报：注册
     */
    private static void initTerminalID(Context ctx) throws JSONException {
        // Registers only while no terminal ID is stored, so after one success later calls return
        // at once.
        if (!TextUtils.isEmpty(HttpCommon.getTerminalID(ctx))) {
            return;
        }

        // Can be null if building the body failed; the signing treats null as "" while the post
        // still receives null.
        String allJsonStr = getJSONObjectStr(ctx);
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        addGlobalRequestValueSmart(paramsMap, ctx, allJsonStr);

        HttpCommon httpCommon = new HttpCommon(UPLOAD_TERMINAL_INFO_URL);
        ServerResultHeader csResult = httpCommon.
                getResponseAsCsResultPostSmart(paramsMap, allJsonStr, SmartProtocolVersion);
        // On success the returned TerminalID is stored; getString throws if that key is missing,
        // and the JSONException reaches submitChargeEvent's catch.
        if (csResult.isRequestOK()) {
            String result = csResult.getResponseJson();
            JSONObject resultjson = new JSONObject(result);
            String id = resultjson.getString("TerminalID");
            if (!TextUtils.isEmpty(id)) {
                HttpCommon.setTerminalID(ctx, id);
            }
        } else {
            // A failed request stores an empty ID, so the next charge event tries to register
            // again.
            HttpCommon.setTerminalID(ctx, "");
        }
    }

    /**
     * A show runs the item's show script in a hidden WebView on mHandler's thread and also
     * requests linkUrl in the background.
     */
    public static void submitShowEventForAdHost(final Context act, Handler mHandler,
                                                final AdvertInfo adverInfo) {
        submitInmobiEvent(act, mHandler, adverInfo.inmobiContextCode, adverInfo.inmobiShowAction);
        submitGuangDianTongEvent(act, adverInfo);
    }

    /**
     * A click only runs the click script; nothing is requested from linkUrl.
     */
    public static void submitClickEventForAdHost(final Context act, Handler mHandler,
                                                 final AdvertInfo adverInfo) {
        submitInmobiEvent(act, mHandler, adverInfo.inmobiContextCode, adverInfo.inmobiClickAction);
    }


    private static void submitGuangDianTongEvent(Context act, final AdvertInfo adverInfo) {
        // linkUrl is set only for items whose action was a plain intent, so only those items send
        // this request. The response is discarded.
        if (!TextUtils.isEmpty(adverInfo.linkUrl)) {
            ThreadUtil.executeOnSingleThreadPool(new Runnable() {
                @Override
                public void run() {
                    HttpCommon httpCommon = new HttpCommon(adverInfo.linkUrl);
                    httpCommon.getResponseAsEntityGet(null);
                }
            });
        }
    }

    private static void submitInmobiEvent(final Context act, Handler mHandler,
                                          final String contextCode, final String actionJs) {
        // Does nothing without both scripts and a handler. The handler's thread must be a Looper
        // thread, because a WebView is created there.
        if (TextUtils.isEmpty(contextCode) ||
                TextUtils.isEmpty(actionJs) ||
                mHandler == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The WebView is never added to a layout; loading the page only serves to run the
                // scripts.
                WebView webView = generateWebview(act);
                final String js = generateJavaScript(contextCode, actionJs);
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

                // Base64 content lets loadData take the markup without characters such as '#' or
                // '%' being read as URL syntax.
                webView.loadData(Base64.encodeToString(js.getBytes(), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");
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
     * For example, js "<div></div>" and actionJs "f()" give "<div></div><script>f()</script>". The
     * context code goes in raw and may hold its own markup.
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
     * Works in two steps: it posts the model and device details, then sends a GET to the url the
     * server returns. A resourceID of 0 or less is sent as 14.
     */
    public static void submitECShowURL(Context ctx, int modelID, int resourceID) {
        try {
            String aid = Settings.System.getString(
                    ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Index 0 is sent as Width and index 1 as Height.
            int[] wh = CommonUtil.getScreenWH(ctx);
            JSONObject allJson = new JSONObject();
            allJson.put("Id", modelID);
            allJson.put("Lang", LOCALE);
            allJson.put("An", "91\u684c\u9762"); // 应用名称
            // With org.json, putting a null value removes the key, so a missing Android ID leaves
            // DeviceID out of the body.
            allJson.put("DeviceID", aid);
            allJson.put("Width", wh[0]);
            allJson.put("Height", wh[1]);
            allJson.put("AdSourceID", resourceID <= 0 ? 14 : resourceID);//广告来源id    默认为14

            String allJsonStr = allJson.toString();
            HashMap<String, String> paramsMap = new HashMap<String, String>();
            addGlobalRequestValue(paramsMap, ctx, allJsonStr);

            HttpCommon httpCommon = new HttpCommon(GET_EC_SHOW_URL);
            ServerResultHeader csResult = httpCommon.getResponseAsCsResultPost(
                    paramsMap, allJsonStr);
            if (!csResult.isRequestOK()) {
                Log.e("submitECShowURL", "errrrr");
                return;
            }

            String result = csResult.getResponseJson();
            JSONObject resultjson = new JSONObject(result);
            // getString throws when "url" is absent; the catch below then ends the call without
            // the GET.
            String url = resultjson.getString("url");
            if (!TextUtils.isEmpty(url)) {
                new HttpCommon(url).getResponseAsGet(ctx);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * post 请求必须加这些参数，Sign为各参数与请求密钥拼接后的md5
     */
    public static void addGlobalRequestValue(
            HashMap<String, String> paramsMap, Context ctx, String jsonParams) {
        // A null map does nothing, and a null body is signed as "". Sign is the MD5 of PID, MT,
        // version, SupPhone, SupFirm, IMEI, IMSI, SessionId, CUID, ProtocolVersion, body and key,
        // in that order, so it changes if any value or the order changes.
        if (paramsMap == null) {
            return;
        }

        if (jsonParams == null) {
            jsonParams = "";
        }

        // An exception partway through leaves the map partly filled and possibly without Sign, and
        // the request is still sent by the caller.
        try {
            initBaseValue(ctx);
            // SessionId is always empty, but it is still sent and still part of the signed string.
            String sessionID = "";
            int pid = HttpCommon.getPID(ctx);
            paramsMap.put("PID", pid + "");
            paramsMap.put("MT", MT);
            paramsMap.put("DivideVersion", HttpCommon.getApkVersion(ctx));
            paramsMap.put("SupPhone", SupPhone);
            paramsMap.put("SupFirm", SupFirm);
            paramsMap.put("IMEI", IMEI);
            paramsMap.put("IMSI", IMSI);
            paramsMap.put("SessionId", sessionID);
            paramsMap.put("CUID", CUID);
            paramsMap.put("ProtocolVersion", ProtocolVersion);

            // The hash input must use exactly the values placed in paramsMap above, or the
            // server's recomputed signature will not match.
            String sign = DigestUtil.md5Hex(pid + MT
                    + HttpCommon.getApkVersion(ctx) + SupPhone + SupFirm + IMEI
                    + IMSI + sessionID + CUID + ProtocolVersion + jsonParams
                    + REQUEST_KEY);
            paramsMap.put("Sign", sign);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sign is the MD5 of NetMode, "1.1", terminal ID, body and key joined together, so on Wi‑Fi
     * with terminal "T1" the input begins "101.1T1". This call also rewrites the shared static
     * NetMode.
     */
    public static void addGlobalRequestValueSmart(
            HashMap<String, String> paramsMap, Context ctx, String jsonParams) {
        if (paramsMap == null) {
            return;
        }

        if (jsonParams == null) {
            jsonParams = "";
        }

        try {
            initBaseValue(ctx);
            if (CommonUtil.isWifiEnable(ctx)) {
                NetMode = "10";
            } else {
                NetMode = "30";
            }

            // The ID may be empty during initTerminalID's own request, and the empty value is then
            // both sent and signed.
            String terminalID = HttpCommon.getTerminalID(ctx);

            paramsMap.put("NetMode", NetMode);
            paramsMap.put("ProtocolVersion", SmartProtocolVersion);
            paramsMap.put("TerminalID", terminalID);

            String data = NetMode + SmartProtocolVersion + terminalID
                    + jsonParams + REQUEST_KEY_SMART;
            String sign = DigestUtil.md5Hex(data);
            paramsMap.put("Sign", sign);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the registration body sent by initTerminalID; it returns null if reading a device
     * field throws.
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

    /**
     * Each field is filled only while null and never refreshed afterwards. An exception on one
     * field leaves the later ones null, so the next call retries them.
     */
    public static void initBaseValue(Context ctx)
            throws UnsupportedEncodingException {
        if (null == SupPhone) {
            // SupPhone holds the device model and SupFirm the OS release, as they stand in the
            // parameters.
            SupPhone = HttpCommon.utf8URLencode(Build.MODEL);
        }

        if (null == SupFirm) {
            SupFirm = HttpCommon.utf8URLencode(Build.VERSION.RELEASE);
        }

        if (null == IMEI) {
            IMEI = HttpCommon
                    .utf8URLencode(CommonUtil.getIMEI(ctx));
        }

        if (null == IMSI) {
            IMSI = HttpCommon.utf8URLencode(CommonUtil.getIMSI(ctx));
        }

        if (null == CUID) {
            // Encoded with URLEncoder directly, unlike the fields above, which go through
            // HttpCommon.utf8URLencode.
            CUID = URLEncoder.encode(CommonUtil.getCUID(ctx), "UTF-8");
        }
    }

    /**
     * When a source icon url exists, the icon is fetched on a worker thread and the path is then
     * passed on. Otherwise the overlay is built at once without an icon. A null parent ends the
     * call before any work.
     */
    public static void addAdvertLogoAndCountdownView(final Context ctx,
                                                     final FrameLayout mParent,
                                                     final AdvertInfo adverInfo,
                                                     final boolean hasCountDownView,
                                                     final AdvertSDKManager.CountdownCallBack mCallback) {
        final String adLogoText = adverInfo.adLogoText;
        final String adSourceIconUrl = adverInfo.adSourceIconUrl;

        if (mParent == null) {
            return;
        }

        if (!TextUtils.isEmpty(adSourceIconUrl)) {
            ThreadUtil.executeMore(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Creates /adsdk and then /adsdk/ad one level at a time, because mkdir
                            // does not create missing parents.
                            String rootDir = Environment
                                    .getExternalStorageDirectory() + "/adsdk";
                            File file = new File(rootDir);
                            if (!file.isDirectory()) {
                                file.mkdir();
                            }

                            rootDir += "/ad";
                            file = new File(rootDir);
                            if (!file.isDirectory()) {
                                file.mkdir();
                            }

                            // The file name comes from the url, so an icon is downloaded only once
                            // per url. If the download fails, the file is still missing and the
                            // overlay simply shows no icon.
                            String path = CommonUtil.url2path(adSourceIconUrl, rootDir + "/");
                            if (!new File(path).exists()) {
                                CommonUtil.saveInternateImage(adSourceIconUrl, path);
                            }

                            addAdvertLogoAndCountdownView(ctx, mParent, adLogoText, path,
                                    hasCountDownView, mCallback);
                        }
                    }
            );
        } else {
            addAdvertLogoAndCountdownView(ctx, mParent, adLogoText, null,
                    hasCountDownView, mCallback);
        }
    }

    /**
     * Always builds the views on the main looper, because this can be called from the download
     * worker and views must be touched on the UI thread.
     */
    private static void addAdvertLogoAndCountdownView(final Context ctx,
                                                      final FrameLayout mParent,
                                                      final String adLogoText,
                                                      final String picPath,
                                                      final boolean hasCountDownView,
                                                      final AdvertSDKManager.CountdownCallBack mCallback) {
        Handler mHandler = new Handler(ctx.getMainLooper());
        mHandler.post(new Runnable() {
            // The countdown state lives in this Runnable and is shared with the showCountdown
            // chain that it starts.
            private int countDown = 3;
            private int countDownDelayed = 1000;

            @Override
            public void run() {

                // Sizes follow the parent height: up to 120dp gives a 20dp bar and 12sp text, up
                // to 200dp gives 25dp and 14sp, and above that 30dp and 16sp. A parent not yet
                // laid out reports 0 and gets the smallest size.
                int containerH = CommonUtil.dip2px(ctx, 20);
                int containerMargin = CommonUtil.dip2px(ctx, 3);
                int textSize = 12;
                int textviewW = CommonUtil.dip2px(ctx, 35);
                int cdTextviewW = CommonUtil.dip2px(ctx, 25);
                if (mParent.getHeight() > CommonUtil.dip2px(ctx, 120) &&
                        mParent.getHeight() <= CommonUtil.dip2px(ctx, 200)) {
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
                // Alpha 0x4c is about 30% opacity black. This one drawable is used as the
                // background for the icon, label and countdown alike.
                gd.setColor(0x4c000000);
                gd.setCornerRadius(CommonUtil.dip2px(ctx, 2));

                RelativeLayout logoContainer = new RelativeLayout(ctx);//容器
                //logo
                if (!TextUtils.isEmpty(picPath)) {
                    if (new File(picPath).exists()) {
                        ImageView mIv = new ImageView(ctx);
                        Bitmap bmp = BitmapFactory.decodeFile(picPath);
                        if (bmp != null) {
                            mIv.setImageBitmap(bmp);
                            mIv.setBackgroundDrawable(gd);

                            int h = containerH;
                            // Keeps the icon's aspect ratio at the bar height, so a 200x100 bitmap
                            // in a 60px bar is 120px wide.
                            int w = (int) (h * (bmp.getWidth() * 1.0f / bmp.getHeight()));
                            RelativeLayout.LayoutParams mIvLayout = new RelativeLayout.LayoutParams(w, h);
                            mIvLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            mIvLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            logoContainer.addView(mIv, mIvLayout);
                        }
                    }
                }


                //提示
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
                    // With a countdown, the label is moved 33dp left of the right edge so that it
                    // sits beside the 25–30dp countdown box there.
                    mTvLayout.setMargins(0, 0, hasCountDownView ? CommonUtil.dip2px(ctx, 33) : 0, 0);
                    logoContainer.addView(mTv, mTvLayout);
                }

                if (hasCountDownView) {
                    TextView mCdTv = new TextView(ctx);
                    // The first text is "03"; the "0" prefix assumes a single-digit count.
                    mCdTv.setText("0" + countDown);
                    mCdTv.setTextColor(Color.WHITE);
                    mCdTv.setBackgroundDrawable(gd);
                    mCdTv.setGravity(Gravity.CENTER);
                    mCdTv.setTextSize(textSize);
                    RelativeLayout.LayoutParams mTvLayout = new RelativeLayout.LayoutParams(cdTextviewW, containerH);
                    mTvLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    mTvLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    logoContainer.addView(mCdTv, mTvLayout);

                    // Resets the shared state before starting the chain, so it always starts from
                    // 3 at 1000 ms.
                    countDownDelayed = 1000;
                    countDown = 3;
                    showCountdown(mHandler, mCdTv, mCallback);
                }

                // The bar is as wide as the parent and containerH tall, with margins on the left,
                // top and right, and it overlays the top of the advert.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, containerH);
                params.setMargins(containerMargin, containerMargin, containerMargin, 0);
                mParent.addView(logoContainer, params);
            }

            // Timeline: "03" shows, then "02" after 1000 ms, then "01" after another 1000 ms while
            // the delay drops to 500, and after 500 ms more the callback fires, 2.5 s in all. The
            // delay is read when postDelayed is called, so a change applies to the next tick.
            private void showCountdown(final Handler mHandler,
                                       final TextView mCdTv,
                                       final CountdownCallBack mCallback) {

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        --countDown;
                        if (countDown > 0) {
                            mCdTv.setText("0" + countDown);
                            if (countDown == 1) {
                                countDownDelayed = 500;
                            }
                            showCountdown(mHandler, mCdTv, mCallback);
                        } else {
                            // The state is restored for reuse while the view keeps showing "01".
                            // The callback runs on the main thread, and the overlay is not removed
                            // here.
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
}
