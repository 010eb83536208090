/*
 * Static entry point that screens showing ads use to set up the shared HTTP layer, fetch ad lists
 * for a placement, attach logo and countdown views to a container, and report ad lifecycle events;
 * the network and view work itself is delegated to AdvertRequestHandler. Every public method
 * passes the application context on rather than the caller's context. Each submit method that
 * takes an AdvertInfo returns early when it is null, then hands its report to a ThreadUtil
 * executor instead of sending it on the caller's thread. Show and click reports are sent once per
 * eventId, tracked in two static lists under one lock, and the plain and video variants share
 * those lists. AdvertInfo is the ad record passed between these calls, and it can be written both
 * as a Parcelable and as a Serializable.
 */
package com.solvelia.ad;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.FrameLayout;

import com.felink.sdk.common.CommonUtil;
import com.felink.sdk.common.HttpCommon;
import com.felink.sdk.common.ThreadUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * All members are static and there is no instance state, so the dedup lists live as long as the
 * class stays loaded.
 */
public class AdvertSDKManager {
    /**
     * eventIds that already have a show report queued, shared by submitShowEvent and
     * submitVideoShowEvent; nothing in this class removes entries, so each id gets at most one
     * show report per process.
     */
    private static ArrayList<String> showAdIdList = new ArrayList<String>();
    /**
     * eventIds that already have a click report queued, shared by submitClickEvent and
     * submitVideoClickEvent, with the same no-removal rule as showAdIdList.
     */
    private static ArrayList<String> clickAdIdList = new ArrayList<String>();
    /**
     * One monitor guards both lists, so the contains check and the add happen as one step and two
     * threads reporting the same eventId cannot both get past the check.
     */
    private static Object idListLock = new Object();
    /**
     * Set after the first successful resetDevideVersion call, so later init calls only repeat
     * HttpCommon.init.
     */
    private static boolean hasResetOnInit = false;

    /**
     * 主题商店LOADING页
     */
    public static final String TYPE_THEMESHOP_LOADING = "0";
    /**
     * 主题商店banner
     */
    public static final String TYPE_THEMESHOP_BANNER = "1";
    /**
     * 主题商店topic
     */
    public static final String TYPE_THEMESHOP_TOPIC = "2";
    /**
     * 天气banner
     */
    public static final String TYPE_WEATHER_BANNER = "3";
    /**
     * 主题详情广告
     */
    public static final String TYPE_THEMESHOP_DETAIL_BANNER = "4";
    /**
     * 应用商店LOADING页
     */
    public static final String TYPE_APPSTORE_LOADING = "5";
    /**
     * 游戏商店LOADING页
     */
    public static final String TYPE_GAMESTORE_LOADING = "6";
    /**
     * 壁纸loading页
     */
    public static final String TYPE_WALLPAPERAPP_LOADING = "7";
    /**
     * 广点通YBbanner
     */
    public static final String TYPE_GDT_BANNER = "8";
    /**
     * 广点通激励视频
     */
    public static final String TYPE_GDT_SCREEN = "9";
    /**
     * 游戏商店Banner页
     */
    public static final String TYPE_GAMESTORE_BANNER = "10";
    /**
     * 应用锁loading页
     */
    public static final String TYPE_LOCKEDAPP_LOADING = "11";
    /**
     * 0屏 - 应用大圈列表底部广告位
     */
    public static final String TYPE_ZEROSCREEN_BANNER = "12";
    /**
     * 广点通SDK通知栏
     */
    public static final String TYPE_GDT_OTHER = "13";
    /**
     * 省电主卡推送
     */
    public static final String TYPE_PO_MAIN_BANNER = "14";
    /**
     * 省电主卡推送预览
     */
    public static final String TYPE_PO_WALLPAPER_BANNER = "15";
    /**
     * 主题商店 -- 推荐页中间广告
     */
    public static final String TYPE_THEMESHOP_RECOMMEND_BANNER = "16";
    /**
     * 主题商店 -- banner详情页广告
     */
    public static final String TYPE_THEMESHOP_DETAIL_BOTTOM_BANNER = "17";
    /**
     * 主题商店 -- 天天动听详情页广告
     */
    public static final String TYPE_THEMESHOP_TIANTIAN_DETAIL_BANNER = "18";
    /**
     * 主题商店 -- 百度百达详情页广告
     */
    public static final String TYPE_THEMESHOP_HUNDA_DETAIL_BANNER = "19";
    /**
     * 主题商店 -- 壁纸列表页广告
     */
    public static final String TYPE_THEMESHOP_WALLPAPER_BANNER = "20";
    /**
     * 主题商店 -- 美图盒子详情页广告
     */
    public static final String TYPE_THEMESHOP_MEITU_BANNER = "21";
    /**
     * 主题商店 -- 标签广告
     */
    public static final String TYPE_TAGSHOP_BANNER = "22";
    /**
     * 应用锁主进程loading页
     */
    public static final String TYPE_LOCKEDAPP_MAIN_LOADING = "23";

    /**
     * Can be called repeatedly: HttpCommon.init runs on every call with the given pId and
     * channelId, while the device-version reset runs only until it first succeeds.
     */
    public static void init(Context context, final int pId, final String channelId) {
        final Context ctx = context.getApplicationContext();

        // Exceptions from either call are printed and swallowed; if HttpCommon.init throws, the
        // reset is skipped and hasResetOnInit stays false, so the next init tries it again.
        try {
            HttpCommon.init(ctx, pId, channelId);

            if (!hasResetOnInit) {
                HttpCommon.resetDevideVersion(ctx);
                hasResetOnInit = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param pos 广告位ID
     * @see AdvertSDKManager#TYPE_GDT_BANNER
     * @see AdvertSDKManager#TYPE_GDT_SCREEN
     * @see AdvertSDKManager#TYPE_GDT_OTHER
     * @see AdvertSDKManager#TYPE_GAMESTORE_LOADING
     * @see AdvertSDKManager#TYPE_GAMESTORE_BANNER
     * @see AdvertSDKManager#TYPE_APPSTORE_LOADING
     * @see AdvertSDKManager#TYPE_WALLPAPERAPP_LOADING
     * @see AdvertSDKManager#TYPE_THEMESHOP_LOADING
     * @see AdvertSDKManager#TYPE_THEMESHOP_DETAIL_BANNER
     * @see AdvertSDKManager#TYPE_THEMESHOP_BANNER 广告类型
     * @see AdvertSDKManager#TYPE_THEMESHOP_TOPIC
     * @see AdvertSDKManager#TYPE_LOCKEDAPP_LOADING
     * @see AdvertSDKManager#TYPE_PO_MAIN_BANNER
     * @see AdvertSDKManager#TYPE_PO_WALLPAPER_BANNER
     * @see AdvertSDKManager#TYPE_THEMESHOP_RECOMMEND_BANNER
     * @see AdvertSDKManager#TYPE_THEMESHOP_DETAIL_BOTTOM_BANNER
     * @see AdvertSDKManager#TYPE_THEMESHOP_TIANTIAN_DETAIL_BANNER
     * @see AdvertSDKManager#TYPE_THEMESHOP_HUNDA_DETAIL_BANNER
     * @see AdvertSDKManager#TYPE_THEMESHOP_WALLPAPER_BANNER
     * @see AdvertSDKManager#TYPE_THEMESHOP_MEITU_BANNER
     * @see AdvertSDKManager#TYPE_TAGSHOP_BANNER
     * @see AdvertSDKManager#TYPE_LOCKEDAPP_MAIN_LOADING
     */
    public static List<AdvertInfo> getAdvertInfos(Context context, final String pos) {
        final Context ctx = context.getApplicationContext();
        // Index 0 goes to the width slot and index 1 to the height slot of getAdvertInfos_9004,
        // the same slots the four-argument overload fills, so ads are requested at the size
        // CommonUtil reports for the screen.
        final int[] wh = CommonUtil.getScreenWH(ctx);
        return AdvertRequestHandler.getAdvertInfos_9004(ctx, pos, wh[0], wh[1]);
    }

    /**
     * For slots smaller than the screen; width and height are forwarded unchanged.
     */
    public static List<AdvertInfo> getAdvertInfos(Context ctx, final String pos, int width, int height) {
        return AdvertRequestHandler.getAdvertInfos_9004(ctx.getApplicationContext(), pos, width, height);
    }

    /**
     * Uses the same handler method as the countdown variant but passes false and a null callback,
     * so only the logo part is asked for.
     */
    public static void addAdvertLogoView(Context ctx, final FrameLayout mParent, final AdvertInfo adverInfo) {
        AdvertRequestHandler.addAdvertLogoAndCountdownView(ctx.getApplicationContext(), mParent,
                adverInfo, false, null);

    }

    /**
     * Passes true for the countdown flag; mCallback is forwarded as is and may be null.
     */
    public static void addAdvertLogoAndCountdownView(Context ctx, final FrameLayout mParent, final AdvertInfo adverInfo, CountdownCallBack mCallback) {
        AdvertRequestHandler.addAdvertLogoAndCountdownView(ctx.getApplicationContext(), mParent,
                adverInfo, true, mCallback);
    }

    /**
     * The margin is the fourth parameter here but is passed last to the handler, after both
     * callbacks.
     */
    public static void addAdvertLogoAndCountdownViewV2(Context ctx, final FrameLayout mParent, final AdvertInfo adverInfo, int adTextViewMarginBottom, CountdownCallBack mCountdownCallBack, SkipCallBack mSkipCallback) {
        AdvertRequestHandler.addAdvertLogoAndCountdownViewV2(ctx.getApplicationContext(), mParent,
                adverInfo, mCountdownCallBack, mSkipCallback, adTextViewMarginBottom);
    }

    /**
     * 上报广告的显示，可以上报多个url，具体由广告内容决定
     */
    public static void submitShowEvent(Context context, final Handler mHandler, final AdvertInfo adverInfo) {
        // A null ad returns before the lock is taken, so it never uses a slot in showAdIdList.
        if (adverInfo == null) {
            return;
        }
        final Context ctx = context.getApplicationContext();

        // 一个会话期内，只允许上传一次
        synchronized (idListLock) {
            // The lookup is a linear scan, and the id is recorded before the report is sent, so
            // calling again after a failed report sends nothing. A null eventId is matched like
            // any other value: the first ad without one is reported and every later one is
            // skipped.
            if (showAdIdList.contains(adverInfo.eventId)) {
                return;
            } else {
                showAdIdList.add(adverInfo.eventId);
            }

            // Only the queuing happens under the lock; inside the one task the host show report
            // runs first, then the charge show report.
            ThreadUtil.executeOnSingleThreadPool(new Runnable() {
                @Override
                public void run() {
                    AdvertRequestHandler.submitShowEventForAdHost(ctx, mHandler, adverInfo);
                    AdvertRequestHandler.submitChargeShowEvent(ctx, adverInfo);
                }
            });
        }
    }

    /**
     * 上报广告的点击，可以上报多个url，具体由广告内容决定
     */
    public static void submitClickEvent(Context context, final Handler mHandler, final AdvertInfo adverInfo) {
        // Mirrors submitShowEvent on clickAdIdList, so a click is still reported when the show for
        // the same eventId already went out, but only once per eventId.
        if (adverInfo == null) {
            return;
        }
        final Context ctx = context.getApplicationContext();

        // 一个会话期内，只允许上传一次
        synchronized (idListLock) {
            if (clickAdIdList.contains(adverInfo.eventId)) {
                return;
            } else {
                clickAdIdList.add(adverInfo.eventId);
            }

            // The host click report runs first, then the charge click report, both in one
            // background task.
            ThreadUtil.executeOnSingleThreadPool(new Runnable() {
                @Override
                public void run() {
                    AdvertRequestHandler.submitClickEventForAdHost(ctx, mHandler, adverInfo);
                    AdvertRequestHandler.submitChargeClickEvent(ctx, adverInfo);
                }
            });
        }
    }

    /**
     * 视频播放第一次开始上报
     */
    public static void submitVideoShowEvent(Context context, final AdvertInfo adverInfo) {
        // Shares showAdIdList with submitShowEvent, so if either method has already run for this
        // eventId, the other sends nothing.
        if (adverInfo == null) {
            return;
        }
        final Context ctx = context.getApplicationContext();

        // 一个会话期内，只允许上传一次
        synchronized (idListLock) {
            if (showAdIdList.contains(adverInfo.eventId)) {
                return;
            } else {
                showAdIdList.add(adverInfo.eventId);
            }

            ThreadUtil.executeOnSingleThreadPool(new Runnable() {
                @Override
                public void run() {
                    // Unlike submitShowEvent, no charge show report is sent here.
                    AdvertRequestHandler.submitVideoShowEvent(ctx, adverInfo);
                }
            });
        }
    }

    /**
     * 视频播放的中途点击上报
     */
    public static void submitVideoClickEvent(Context context, final AdvertInfo adverInfo) {
        if (adverInfo == null) {
            return;
        }
        final Context ctx = context.getApplicationContext();

        // 一个会话期内，只允许上传一次
        synchronized (idListLock) {
            // Shares clickAdIdList with submitClickEvent, so only one of the two click reports
            // goes out per eventId.
            if (clickAdIdList.contains(adverInfo.eventId)) {
                return;
            } else {
                clickAdIdList.add(adverInfo.eventId);
            }

            ThreadUtil.executeOnSingleThreadPool(new Runnable() {
                @Override
                public void run() {
                    AdvertRequestHandler.submitVideoClickEvent(ctx, adverInfo);
                }
            });
        }
    }

    /**
     * 视频播放各节点上报
     */
    public static void submitVideoPlayEvent(Context context, final AdvertInfo adverInfo, final int state) {
        // No once-only guard: each call queues a report, so two calls with the same state send two
        // reports. The state is forwarded unchanged; for example, VIDEO_PLAY_FIRST_QUAR sends 12.
        if (adverInfo == null) {
            return;
        }
        final Context ctx = context.getApplicationContext();

        ThreadUtil.executeOnSingleThreadPool(new Runnable() {
            @Override
            public void run() {
                AdvertRequestHandler.submitVideoPlayEvent(ctx, adverInfo, state);
            }
        });
    }

    /**
     * 上传App下载开始的adverInfo
     */
    public static void submitStartDownloadEvent(Context context, final AdvertInfo adverInfo, final String pkgName) {
        // This report and the install, finish and invoke reports below have no per-eventId guard;
        // each call queues exactly one task.
        if (adverInfo == null) {
            return;
        }
        final Context ctx = context.getApplicationContext();
        ThreadUtil.executeOnSingleThreadPool(new Runnable() {
            @Override
            public void run() {
                AdvertRequestHandler.submitAppDownloadStartEvent(ctx, adverInfo, pkgName);
            }
        });
    }

    /**
     * 上传App下载完的adverInfo
     */
    public static void submitFinishDownloadEvent(Context context, final AdvertInfo adverInfo, final String pkgName) {
        if (adverInfo == null) {
            return;
        }
        final Context ctx = context.getApplicationContext();
        ThreadUtil.executeOnSingleThreadPool(new Runnable() {
            @Override
            public void run() {
                // Within the one task the charge report goes before the app download-finish
                // report, and only the second call receives pkgName.
                AdvertRequestHandler.submitChargeDownloadFinishEvent(ctx, adverInfo);
                AdvertRequestHandler.submitAppDownloadFinishEvent(ctx, adverInfo, pkgName);
            }
        });
    }

    /**
     * 上报App安装的adverInfo
     */
    public static void submitInstallAppEvent(Context context, final AdvertInfo adverInfo, final String pkgName) {
        if (adverInfo == null) {
            return;
        }
        final Context ctx = context.getApplicationContext();
        ThreadUtil.executeOnSingleThreadPool(new Runnable() {
            @Override
            public void run() {
                AdvertRequestHandler.submitAppInstallEvent(ctx, adverInfo, pkgName);
            }
        });
    }

    /**
     * 上传App完成打开的adverInfo
     */
    public static void submitInvokeAppEvent(Context context, final AdvertInfo adverInfo, final String pkgName) {
        if (adverInfo == null) {
            return;
        }
        final Context ctx = context.getApplicationContext();
        ThreadUtil.executeOnSingleThreadPool(new Runnable() {
            @Override
            public void run() {
                // The charge invoke report goes first, then the app invoke report with pkgName,
                // both in the same task.
                AdvertRequestHandler.submitChargeAppInvokeEvent(ctx, adverInfo);
                AdvertRequestHandler.submitAppInvokeEvent(ctx, adverInfo, pkgName);
            }
        });
    }

    /**
     * @see AdvertSDKManager#TYPE_GDT_BANNER
     * @see AdvertSDKManager#TYPE_GDT_SCREEN
     * @see AdvertSDKManager#TYPE_GDT_OTHER
     * @see AdvertSDKManager#TYPE_THEMESHOP_DETAIL_BANNER
     * @see AdvertSDKManager#TYPE_THEMESHOP_BANNER
     * @see AdvertSDKManager#TYPE_THEMESHOP_LOADING
     */
    public static void submitECShowURL(Context context, final int modelID, final int resourceID) {
        // This is the only submit method that checks the context for null; a null context or a
        // negative modelID returns silently, while modelID 0 and any resourceID are allowed
        // through.
        if (context == null || modelID < 0) {
            return;
        }
        final Context ctx = context.getApplicationContext();
        // Uses ThreadUtil.executeMore instead of the single-thread pool the other reports use, so
        // nothing here fixes its order relative to them.
        ThreadUtil.executeMore(new Runnable() {

            @Override
            public void run() {
                AdvertRequestHandler.submitECShowURL(ctx, modelID, resourceID);
            }
        });

    }

    /**
     * Sends only the charge show report. It neither checks nor adds to showAdIdList, so it can
     * repeat and can follow a submitShowEvent for the same ad.
     */
    public static void submitExposureEvent(Context context, final AdvertInfo adverInfo) {
        if (adverInfo == null) {
            return;
        }
        final Context ctx = context.getApplicationContext();
        ThreadUtil.executeOnSingleThreadPool(new Runnable() {
            @Override
            public void run() {
                AdvertRequestHandler.submitChargeShowEvent(ctx, adverInfo);
            }
        });
    }

    /**
     * 广告信息
     */
    public static class AdvertInfo implements Parcelable, Serializable {
        /**
         * A fixed value keeps earlier serialized copies readable after fields change; a field
         * missing from the stream keeps its default, so splashTime reads 0 and strings read null.
         */
        private static final long serialVersionUID = -7192438185887472632L;

        public int id;
        public String showId;
        public String eventId;
        public int pos;// 广告位ID
        public String name;
        public int height;
        public int width;
        public String picUrl;
        public String albumIconUrl;//专辑色块图
        public String h5Url;
        public String h5Data;
        public String linkUrl;
        public String actionIntent;
        public long splashTime = 0;
        public String endTime;
        /**
         * Left out of default serialization by transient and carried separately by writeObject and
         * readObject; the Parcel form writes it directly as a Parcelable.
         */
        public transient Rect actionArea;//专辑点击控件位置
        public int sourceId;
        public String desc;
        public int type;
        public String showUrl;
        public String clickUrl;
        public String trackUrl;
        public String passBack;
        public String opt; // ec 参数
        public String taskId;
        public String inmobiContextCode;
        public String inmobiShowAction;
        public String inmobiClickAction;

        /**
         * 诺耐尔返回的userBenefit
         */
        public String userBenefit;
        /**
         * 广告来源类型
         */
        public int adResType;
        // 广点通下是否要给用户显示LOGO和文字 0-否； 1-是
        public String adLogoText;
        // 广点通下需要显示logo的ICON
        public String adSourceIconUrl;
        //广点通下的广告评分
        public String rate;
        //广点通下应用的ICON
        public String iconUrl;
        //视频广告过来的字段
        public String videoUrl;
        public int videoDuration;
        public String videoShowUrl;
        public String videoClickUrl;
        public String videoAction;
        /**
         * Parcelled with writeMap and read back with readHashMap; a null map comes back null, and
         * HashMap's class loader is enough for String keys and values.
         */
        public HashMap<String, String> videoTrackUrlMap;

        /**
         * 本地添加字段
         */
        public String picLocalPath = null;

        /** Rect is not Serializable: the action area goes as its flattened string. */
        private void writeObject(ObjectOutputStream out) throws IOException {
            // Default fields come first, then exactly one extra object, the area string or null,
            // which readObject must read in that same position.
            out.defaultWriteObject();
            // For example, a Rect with left 0, top 0, right 100 and bottom 50 is written as "0 0
            // 100 50".
            out.writeObject(actionArea == null ? null : actionArea.flattenToString());
        }

        /**
         * Follows writeObject's order: default fields first, then the optional area string.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            String area = null;
            try {
                area = (String) in.readObject();
            } catch (OptionalDataException e) {
                // a copy written before this form holds no area
            }
            // unflattenFromString returns null for a string it cannot parse, so actionArea can
            // also be null here.
            actionArea = area == null ? null : Rect.unflattenFromString(area);
        }

        /**
         * For callers that fill the public fields directly; field initializers still give
         * splashTime 0 and picLocalPath null.
         */
        public AdvertInfo() {

        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; adding, removing or
         * reordering a field on one side without the other shifts every later read into the wrong
         * slot. picLocalPath is not in the parcel, so it is null after unparcelling.
         */
        public AdvertInfo(Parcel in) {
            id = in.readInt();
            showId = in.readString();
            eventId = in.readString();
            pos = in.readInt();
            name = in.readString();
            height = in.readInt();
            width = in.readInt();
            picUrl = in.readString();
            albumIconUrl = in.readString();
            h5Url = in.readString();
            h5Data = in.readString();
            linkUrl = in.readString();
            actionIntent = in.readString();
            splashTime = in.readLong();
            endTime = in.readString();
            // Pairs with writeParcelable; a null Rect is written as a null marker and reads back
            // as null.
            actionArea = in.readParcelable(Rect.class.getClassLoader());
            sourceId = in.readInt();
            desc = in.readString();
            type = in.readInt();
            showUrl = in.readString();
            clickUrl = in.readString();
            trackUrl = in.readString();
            passBack = in.readString();
            opt = in.readString();
            taskId = in.readString();
            inmobiContextCode = in.readString();
            inmobiShowAction = in.readString();
            inmobiClickAction = in.readString();

            userBenefit = in.readString();
            adResType = in.readInt();
            adLogoText = in.readString();
            adSourceIconUrl = in.readString();
            rate = in.readString();
            iconUrl = in.readString();
            videoUrl = in.readString();
            videoDuration = in.readInt();
            videoShowUrl = in.readString();
            videoClickUrl = in.readString();
            videoAction = in.readString();
            // Last read, matching the writeMap that writeToParcel does last.
            videoTrackUrlMap = in.readHashMap(HashMap.class.getClassLoader());
        }

        /**
         * The Parcel framework uses this to rebuild an AdvertInfo from a parcel or bundle; it only
         * delegates to the Parcel constructor.
         */
        public static final Parcelable.Creator<AdvertInfo> CREATOR = new Creator<AdvertSDKManager.AdvertInfo>() {

            @Override
            public AdvertInfo createFromParcel(Parcel in) {
                return new AdvertInfo(in);
            }

            @Override
            public AdvertInfo[] newArray(int size) {
                return new AdvertInfo[size];
            }

        };

        @Override
        public int describeContents() {
            // 0 because no file descriptors are written.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(showId);
            dest.writeString(eventId);
            dest.writeInt(pos);
            dest.writeString(name);
            dest.writeInt(height);
            dest.writeInt(width);
            dest.writeString(picUrl);
            dest.writeString(albumIconUrl);
            dest.writeString(h5Url);
            dest.writeString(h5Data);
            dest.writeString(linkUrl);
            dest.writeString(actionIntent);
            dest.writeLong(splashTime);
            dest.writeString(endTime);
            // flags are passed on to Rect's own parcelling.
            dest.writeParcelable(actionArea, flags);
            dest.writeInt(sourceId);
            dest.writeString(desc);
            dest.writeInt(type);
            dest.writeString(showUrl);
            dest.writeString(clickUrl);
            dest.writeString(trackUrl);
            dest.writeString(passBack);
            dest.writeString(opt);
            dest.writeString(taskId);
            dest.writeString(inmobiContextCode);
            dest.writeString(inmobiShowAction);
            dest.writeString(inmobiClickAction);

            dest.writeString(userBenefit);
            dest.writeInt(adResType);
            dest.writeString(adLogoText);
            dest.writeString(adSourceIconUrl);
            dest.writeString(rate);
            dest.writeString(iconUrl);
            dest.writeString(videoUrl);
            dest.writeInt(videoDuration);
            dest.writeString(videoShowUrl);
            dest.writeString(videoClickUrl);
            dest.writeString(videoAction);
            dest.writeMap(videoTrackUrlMap);
        }
    }

    /**
     * Handed unchanged to AdvertRequestHandler along with the countdown views; the code there
     * decides when it is called.
     */
    public interface CountdownCallBack {
        void onCallback();
    }

    /**
     * Supplied only through addAdvertLogoAndCountdownViewV2, next to a CountdownCallBack.
     */
    public interface SkipCallBack {
        void onCallback();
    }

    /**
     * These state values, 10 to 18, are what submitVideoPlayEvent forwards without checking them.
     */
    public static final int VIDEO_PLAY_CREATE_VIEW = 10;
    public static final int VIDEO_PLAY_START = 11;
    public static final int VIDEO_PLAY_FIRST_QUAR = 12;
    public static final int VIDEO_PLAY_MID_POINT = 13;
    public static final int VIDEO_PLAY_THIRD_QUAR = 14;
    public static final int VIDEO_PLAY_COMPLETE = 15;
    public static final int VIDEO_PLAY_PAUSE = 16;
    public static final int VIDEO_PLAY_RESUME = 17;
    public static final int VIDEO_PLAY_SKIP = 18;
}
